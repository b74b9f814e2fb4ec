package com.torbetia.alexandrov.library.events;

import com.torbetia.alexandrov.library.tasks.download.DataTaskData;

/**
 * End of the ads download.
 */
public class AdEvent extends Event
{
    /**
     * Holds nothing beyond the task's type and result.
     */
    public AdEvent(DataTaskData data)
    {
        super(data);
    }
}
