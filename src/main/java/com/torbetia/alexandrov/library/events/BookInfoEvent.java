package com.torbetia.alexandrov.library.events;

import com.torbetia.alexandrov.library.tasks.download.DataTaskData;

/**
 * End of a books or fanfics download; newBooks tells whether a book newer than the shown version
 * exists.
 */
public class BookInfoEvent extends Event
{
    /**
     * Fixed at construction, so the event cannot change after it is sent.
     */
    public final boolean newBooks;

    public BookInfoEvent(DataTaskData data, boolean newBooks)
    {
        super(data);
        this.newBooks = newBooks;
    }
}
