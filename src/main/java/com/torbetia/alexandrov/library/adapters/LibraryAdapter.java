/*
 * Base for book list adapters that tracks the view holders currently bound, so a changed book or a
 * new book set can be pushed into visible rows directly. Holders are registered on bind and
 * dropped on recycle. References whose holders have been collected are pruned before each add,
 * remove or enumeration. The author and cycle display flags are read from the listener once, at
 * construction.
 */
package com.torbetia.alexandrov.library.adapters;

import android.support.v7.widget.RecyclerView;

import com.torbetia.alexandrov.library.adapters.holders.LibraryViewHolder;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class LibraryAdapter<T extends LibraryViewHolder> extends RecyclerView.Adapter<T> {
    /**
     * Weak references keep the adapter from holding holders alive. addLibraryViewHolder's identity
     * check keeps any holder from appearing twice.
     */
    private ArrayList<WeakReference<LibraryViewHolder>> m_holders = new ArrayList<>();
    protected ListFragment.IBookListListener m_listener = null;
    protected ListFragment m_fragment;
    protected boolean m_showAuthors = true;
    protected boolean m_showCycle = false;

    protected LibraryAdapter(ListFragment fragment, ListFragment.IBookListListener listener) {
        m_fragment = fragment;
        m_listener = listener;

        // Without a listener the defaults stay: authors shown, cycle hidden.
        if (m_listener != null) {
            BookViewFlags flags = m_listener.fillViewFlags(fragment, null, new BookViewFlags());
            m_showAuthors = flags.is(BookViewFlags.F.ShowAuthors);
            m_showCycle = flags.is(BookViewFlags.F.ShowCycle);
        }
    }

    protected abstract class ViewHolderEnumerateCallback {
        public abstract void enumerate(int index, LibraryViewHolder holder);
    }

    /**
     * Subclasses overriding this must call super, or their holders are never tracked and later
     * refreshes skip them.
     */
    @Override
    public void onBindViewHolder(T holder, int position) {
        addLibraryViewHolder(holder);
    }

    @Override
    public void onViewRecycled(T holder) {
        super.onViewRecycled(holder);
        removeLibraryViewHolder(holder);
    }

    private void addLibraryViewHolder(LibraryViewHolder holder) {
        checkAliveHolders();
        for (WeakReference<LibraryViewHolder> ref : m_holders) {
            if (ref.get() == holder) {
                return;
            }
        }

        m_holders.add(new WeakReference<>(holder));
    }

    private void removeLibraryViewHolder(LibraryViewHolder holder) {
        checkAliveHolders();
        for (WeakReference<LibraryViewHolder> ref : m_holders) {
            if (ref.get() == holder) {
                // The loop breaks right after removing, so the for-each iterator never advances
                // over the changed list.
                m_holders.remove(ref);
                break;
            }
        }
    }

    protected void enumerateViewHolders(ViewHolderEnumerateCallback callback) {
        checkAliveHolders();
        // The index given to the callback is the holder's slot in m_holders, in the order holders
        // were registered.
        for (int i = 0; i < m_holders.size(); ++i) {
            WeakReference<LibraryViewHolder> ref = m_holders.get(i);
            LibraryViewHolder holder = ref.get();
            if (holder != null) {
                callback.enumerate(i, holder);
            }
        }
    }

    private void checkAliveHolders() {
        for (int i = 0; i < m_holders.size(); ++i) {
            WeakReference<LibraryViewHolder> ref = m_holders.get(i);
            if (ref.get() == null) {
                m_holders.remove(ref);
                // Stepping back keeps the element that shifts into slot i from being skipped. For
                // example, with slots 0 and 1 both cleared, removing slot 0 moves the old slot 1
                // to 0, and it is checked on the next pass.
                i--;
            }
        }
    }

    /**
     * Hands the book to each live holder without notifying the RecyclerView.
     */
    public void refreshBook(final BookInfo bookInfo) {
        enumerateViewHolders(new ViewHolderEnumerateCallback() {
            @Override
            public void enumerate(int index, LibraryViewHolder holder) {
                holder.refreshBook(bookInfo);
            }
        });
    }

    /**
     * Rebinds live holders through bindViewHolder first, then signals a full data change so the
     * RecyclerView binds every row again.
     */
    public void setBooks(final BookInfoArray bookInfos) {
        enumerateViewHolders(new ViewHolderEnumerateCallback() {
            @Override
            public void enumerate(int index, LibraryViewHolder holder) {
                bindViewHolder(index, holder);
            }
        });

        notifyDataSetChanged();
    }

    /**
     * Does nothing here. Subclasses that keep their own row data override it to fill a holder.
     */
    void bindViewHolder(int position, LibraryViewHolder holder) {

    }

}
