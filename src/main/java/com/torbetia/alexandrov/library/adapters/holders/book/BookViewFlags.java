package com.torbetia.alexandrov.library.adapters.holders.book;

/**
 * What a book item shows. Filled per list (book null) and per book by the list listener through
 * ListFragment.IBookListListener.fillViewFlags.
 */
public class BookViewFlags {
    public enum F {
        /** the book came with a database version not yet shown */
        New,
        /** read icon, progress or check mark of a downloaded book */
        MarkRead,
        /** the item's menu button */
        ShowMenu,
        /** the item layout with the authors line */
        ShowAuthors,
        /** the item layout with the cycle (or series) line */
        ShowCycle,
        /** the number of the book in its cycle */
        ShowCycleNumber;

        /**
         * One bit per constant by ordinal. Reordering the constants changes their bits, and an int
         * holds at most 32 of them.
         */
        int mask() {
            return 1 << ordinal();
        }
    }

    private int m_flags = 0;

    public BookViewFlags() {
    }

    public void clear() {
        m_flags = 0;
    }

    /**
     * Flags only accumulate; clear() is the only way to drop one before refilling for the next
     * book.
     */
    public void set(F flag) {
        m_flags |= flag.mask();
    }

    public boolean is(F flag) {
        return (m_flags & flag.mask()) != 0;
    }
}
