/*
 * Read-only bookmark list: check boxes stay hidden. A tap reloads the bookmark's book, moves its
 * start offset to the bookmark, saves it and opens the reader.
 */
package com.torbetia.alexandrov.library.fragments.bookmark;

import android.widget.Toast;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.BookReadActivity;
import com.torbetia.alexandrov.library.activities.BookmarksListActivity;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.utils.BookUtils;

/**
 * The bookmarks to read: a tap opens the book at the bookmark.
 */
public class BookmarkListFragment extends BookmarksFragment
{
    @Override
    protected boolean isEditMode()
    {
        // False hides the check box on every bookmark row.
        return false;
    }

    @Override
    protected void onBookmarkClick(Bookmark bookmark)
    {
        BookmarksListActivity activity = getBookmarksActivity();
        if(activity == null || bookmark.getBookInfo() == null)
            return;

        BookInfoDbHelper bookInfoDbHelper = new BookInfoDbHelper();
        // The book is read through BookInfoDbHelper rather than taken from the bookmark, and that
        // object is the one changed, saved and opened.
        BookInfo bookInfo = bookInfoDbHelper.get(bookmark.getBookInfo());
        // A book that is not found or not downloaded only produces a short toast; nothing is saved
        // or opened.
        if(bookInfo == null || !BookUtils.isBookDownloaded(bookInfo))
        {
            Toast.makeText(activity, R.string.bookmarks_book_missing, Toast.LENGTH_SHORT).show();
            return;
        }

        // The reader starts from the stored position, so the bookmark becomes that position.
        bookInfo.startOffset = bookmark.getOffset();
        bookInfoDbHelper.set(bookInfo);

        activity.getFirebaseEventSender().sendEventBookOpen(bookInfo);
        startActivity(BookReadActivity.getStartIntent(activity, bookInfo, true));
    }
}
