/*
 * Base for one book cell. It applies typefaces, binds the title, and forwards taps to push
 * feedback and then to an IBookListener. Subclasses supply the cover, flags and push look.
 * setContent stores the BookInfo, lets the adapter fill the shared view flags, draws cover and
 * flags at once, then loads the Book on an AsyncTask and shows page progress when it arrives.
 * refreshBook redraws flags and progress in place, and it needs setContent to have run first
 * because it dereferences m_bookInfo.
 */
package com.torbetia.alexandrov.library.adapters.holders.book;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.BookListAdapter;
import com.torbetia.alexandrov.library.adapters.holders.LibraryViewHolder;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.utils.BookUtils;

public abstract class BookViewHolder extends LibraryViewHolder {
    /**
     * The first callback fires after push on a tap of the whole cell. The second fires only from
     * subclasses that wire a menu control.
     */
    public interface IBookListener{
        void onBookSelected(BookViewHolder holder);
        void onBookMenuOpen(View view, BookViewHolder holder);
    }

    protected BookListAdapter m_adapter;

    protected FrameLayout flItem;
    protected ImageView ivCover;
    protected ImageView ivNew;
    protected TextView tvTitle;
    protected TextView tvAuthors;
    protected TextView tvCycle;
    protected TextView tvPages;


    protected BookInfo m_bookInfo = null;
    /**
     * This single flags object is refilled by the adapter on each bind or refresh, and subclass
     * setFlags and setCover read it.
     */
    protected BookViewFlags m_bookViewflags = new BookViewFlags();
    /**
     * The pending background load is kept so that rebinding the holder can cancel it.
     */
    protected AsyncTask m_setContentAsyncTask = null;
    protected IBookListener m_listener = null;

    public BookViewHolder(View view, BookListAdapter adapter) {
        super(view);

        m_adapter = adapter;

        flItem = (FrameLayout)view.findViewById(R.id.fl_item);
        flItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                push(view.getContext());
                if(m_listener != null)
                    m_listener.onBookSelected(BookViewHolder.this);
            }
        });

        ivCover = (ImageView)view.findViewById(R.id.iv_cover);
        ivNew = (ImageView)view.findViewById(R.id.iv_new);
        tvTitle = (TextView)view.findViewById(R.id.tv_title);
        tvAuthors = (TextView)view.findViewById(R.id.tv_authors);
        tvCycle = (TextView)view.findViewById(R.id.tv_cycle);
        tvPages = (TextView)view.findViewById(R.id.tv_pages);

        // The title and pages views must exist in every cell layout, while the authors and cycle
        // views are optional and null-checked.
        tvTitle.setTypeface(m_adapter.m_typefaceTitle);
        if(tvAuthors != null)
            tvAuthors.setTypeface(m_adapter.m_typefaceText);
        if(tvCycle != null)
            tvCycle.setTypeface(m_adapter.m_typefaceText);
        tvPages.setTypeface(m_adapter.m_typefaceText);
    }

    public void refreshBook(BookInfo bookInfo){
        // A null argument refreshes the bound book from its own data. A non-null one only acts
        // when it equals the bound book, so updates for other books are ignored.
        if(bookInfo == null || m_bookInfo.equals(bookInfo)){
            if(bookInfo != null)
                m_bookInfo.copyParams(bookInfo);
            m_adapter.fillViewFlags(m_bookInfo, m_bookViewflags);
            setFlags();
            // Unlike setContent, this loads the Book on the calling thread.
            setProgress(BookUtils.getBook(m_bookInfo));
        }
    }

    public void setBookListener(IBookListener listener){
        m_listener = listener;
    }

    public BookInfo getBookInfo() {
        return m_bookInfo;
    }

    public void setContent(final Context context, BookInfo bookInfo, int width){
        m_bookInfo = bookInfo;
        // A width of zero or less keeps the width from the layout.
        if(width > 0)
            itemView.getLayoutParams().width = width;
        m_adapter.fillViewFlags(m_bookInfo, m_bookViewflags);

        setCover(context);
        setFlags();

        tvTitle.setText(bookInfo.title);

        // cancel(false) does not interrupt the running work, but a cancelled AsyncTask never calls
        // onPostExecute. That keeps a stale Book from an earlier bind from landing on this cell.
        if(m_setContentAsyncTask != null)
            m_setContentAsyncTask.cancel(false);

        m_setContentAsyncTask = new AsyncTask<BookInfo, Void, Book>() {
            @Override
            protected Book doInBackground(BookInfo... params) {
                return BookUtils.getBook(m_bookInfo);
            }

            @Override
            protected void onPostExecute(Book book) {
                super.onPostExecute(book);
                // The field is cleared so the next setContent does not try to cancel a task that
                // has already finished.
                m_setContentAsyncTask = null;
                setContentAsync(book);
            }
        }.execute(bookInfo);
    }

    protected abstract void push(Context context);
    protected abstract void setFlags();
    protected abstract void setCover(Context context);
    protected void setContentAsync(Book book){
        setProgress(book);
    };

    protected void setProgress(Book book){
        if(book != null){
            // The page shown is 1-based. A start offset on page index 4 of a 120-page book is
            // formatted with 5 and 120.
            String pages = String.format(
                    LibraryApplication.getInstance().getResources().getString(R.string.book_pages_format),
                    book.getPageNumber(book.getStartOffset()) + 1, book.getPagesCount());
            tvPages.setText(pages);
            tvPages.setVisibility(View.VISIBLE);
        }else{
            tvPages.setVisibility(View.GONE);
        }
    }
}
