package com.torbetia.alexandrov.library.content;

/**
 * Sort order of book lists. The ids are stored in settings ("sort_bookshelf") and given by the
 * sortType attribute of SortControl in layouts, so they must not change.
 */
public enum SortType
{
    no(0),
    Date(1),
    Title(2),
    Author(3),
    Cycle(4),
    Downloading(5),
    Opening(6);

    private int m_id;

    SortType(int id)
    {
        m_id = id;
    }

    public int toInt()
    {
        return m_id;
    }

    /**
     * Returns null for an unknown id.
     */
    public static SortType fromInt(int id)
    {
        for (SortType type : values())
        {
            if (type.m_id == id)
                return type;
        }
        return null;
    }
}
