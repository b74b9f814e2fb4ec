package com.torbetia.alexandrov.library.events;

import com.torbetia.alexandrov.library.tasks.download.DataTaskData;

/**
 * End of the applications download; newApps tells whether an application not yet viewed exists.
 */
public class ApplicationEvent extends Event
{
    /**
     * Fixed at construction, so the event cannot change after it is sent.
     */
    public final boolean newApps;

    public ApplicationEvent(DataTaskData data, boolean newApps)
    {
        super(data);
        this.newApps = newApps;
    }
}
