package com.torbetia.alexandrov.library.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torbetia.alexandrov.library.model.data.BookInfo;

/**
 * Base of the library list holders. LibraryAdapter tracks its bound holders and forwards a book
 * refresh to each of them.
 */
public abstract class LibraryViewHolder extends RecyclerView.ViewHolder {

    /**
     * A holder is rebound to other rows as the list scrolls; refreshBook acts on the book bound at
     * the time of the call.
     */
    public LibraryViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Redraws the shown book equal to bookInfo with its new state; null redraws every shown book
     * (flags and progress only).
     */
    public abstract void refreshBook(BookInfo bookInfo);
}
