/*
 * A list of BookInfo records with in-place sorts by index, title, downloaded, opened, cycle or
 * series, each ascending or descending, plus a count of distinct cycle values. The index, title,
 * downloaded and opened sorts reuse BookInfo's static comparators, reversing them with
 * Collections.reverseOrder for descending; the cycle and series sorts use local comparators that
 * read the asc flag.
 */
package com.torbetia.alexandrov.library.model.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class BookInfoArray extends ArrayList<BookInfo> {

    public BookInfoArray() {
        super();
    }

    /**
     * Shallow: the new list holds the same BookInfo objects as the collection.
     */
    public BookInfoArray(Collection<BookInfo> collection) {
        super(collection);
    }

    /**
     * Deep copy: each item is duplicated with getCopy; a null other yields an empty list.
     */
    public BookInfoArray(BookInfoArray other) {
        super();
        if (other != null)
            for (BookInfo item : other) {
                add(item.getCopy());
            }
    }

    /**
     * Sorts by the index field through comparatorByIndex.
     */
    public void sortByDate (boolean asc) {
        if (asc)
            Collections.sort(this, BookInfo.comparatorByIndex);
        else
            Collections.sort(this, Collections.reverseOrder(BookInfo.comparatorByIndex));
    }

    public void sortByTitle (boolean asc) {
        if (asc)
            Collections.sort(this, BookInfo.comparatorByTitle);
        else
            Collections.sort(this, Collections.reverseOrder(BookInfo.comparatorByTitle));
    }

    public void sortByDownloading (boolean asc) {
        if (asc)
            Collections.sort(this, BookInfo.comparatorByDownloaded);
        else
            Collections.sort(this, Collections.reverseOrder(BookInfo.comparatorByDownloaded));
    }

    public void sortByOpening (boolean asc) {
        if (asc)
            Collections.sort(this, BookInfo.comparatorByOpened);
        else
            Collections.sort(this, Collections.reverseOrder(BookInfo.comparatorByOpened));
    }

    /**
     * Cycles compare by String.compareTo in the asc direction, but ties always order by
     * cycleNumber ascending: with asc false, cycle B sorts before A, and within A numbers 1, 2
     * stay ascending. The long difference is cast to int, and cycle must be non-null.
     */
    public void sortByCycle (boolean asc) {
        class MyComparator implements Comparator<BookInfo> {
            @Override
            public int compare(BookInfo left, BookInfo right) {
                int compare;
                if (asc)
                    compare = left.cycle.compareTo(right.cycle);
                else
                    compare = right.cycle.compareTo(left.cycle);
                if (compare == 0)
                    compare = (int)(left.cycleNumber - right.cycleNumber);
                return compare;
            }
        }

        Collections.sort(this, new MyComparator());
    }

    public void sortBySeries (final boolean asc) {
        class MyComparator implements Comparator<BookInfo> {
            @Override
            public int compare(BookInfo left, BookInfo right) {
                // Null series sort before all others when ascending and after them when
                // descending; two nulls compare equal. Ascending example: null, "A", "B".
                if (asc) {
                    if (left.series != null) {
                        if (right.series != null) {
                            return left.series.compareTo(right.series);
                        } else {
                            return 1;
                        }
                    } else {
                        if (right.series != null) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                } else {
                    if (left.series != null) {
                        if (right.series != null) {
                            return right.series.compareTo(left.series);
                        } else {
                            return -1;
                        }
                    } else {
                        if (right.series != null) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                }
            }
        }

        Collections.sort(this, new MyComparator());
    }

    /**
     * Counts distinct cycle strings by linear lookup with equals; cycles "A", "B", "A" give 2 and
     * an empty list gives 0.
     */
    public int getCycleCount () {
        ArrayList<String> cycles = new ArrayList<>();
        for (BookInfo book : this) {
            if (cycles.indexOf(book.cycle) < 0) {
                cycles.add(book.cycle);
            }
        }
        return cycles.size();
    }
}
