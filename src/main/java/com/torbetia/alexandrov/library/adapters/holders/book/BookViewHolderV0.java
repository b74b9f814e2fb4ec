/*
 * A simple list-style book cell. It shows authors through a format string and loads the cover with
 * no callback. It shows an icon for new books and a check on the title for read downloaded books,
 * and it flashes the background on tap.
 */
package com.torbetia.alexandrov.library.adapters.holders.book;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.torbetia.alexandrov.library.LibraryDefines;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.BookListAdapter;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.utils.BookUtils;
import com.torbetia.alexandrov.library.utils.WidgetUtils;

public class BookViewHolderV0 extends BookViewHolder {
    /**
     * This is read only after super, because flItem is looked up in the base constructor.
     */
    protected int m_colorBack = 0;

    public BookViewHolderV0(View view, BookListAdapter adapter) {
        super(view, adapter);
        m_colorBack = WidgetUtils.getBackgroundColor(flItem);
    }

    @Override
    public void setContent(Context context, BookInfo bookInfo, int width) {
        super.setContent(context, bookInfo, width);
        // tvAuthors is used without a null check here, so this variant's layout must contain it.
        tvAuthors.setText(String.format(context.getResources().getString(R.string.format_search_label) , m_bookInfo.authors));
    }

    @Override
    protected void setCover(Context context) {
        // Passes false where BookViewHolderV1 passes its read marker, so this cover is never
        // marked read; read state appears only as the title check.
        BookUtils.loadBookCover(context, m_bookInfo, ivCover, true, false, null);
    }

    @Override
    protected void setFlags() {
        ivNew.setVisibility(m_bookViewflags.is(BookViewFlags.F.New) ? View.VISIBLE : View.GONE);
        // The check needs both the MarkRead flag and a downloaded book.
        if(m_bookViewflags.is(BookViewFlags.F.MarkRead) && BookUtils.isBookDownloaded(m_bookInfo)){
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check, 0);
        }else{
            // Clearing the drawable matters because holders are reused, and a previous book's
            // check would otherwise remain.
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }
    }

    @Override
    protected void push(Context context) {
        flItem.setBackgroundColor(ContextCompat.getColor(context, R.color.itemBackPushedV0));
        // The Handler posts to the looper of the clicking thread and puts back the colour captured
        // at construction.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                flItem.setBackgroundColor(m_colorBack);
            }
        }, LibraryDefines.TIME_PUSH_DISPLAY_MS);
    }
}
