/*
 * Shows the bookmark list in edit mode, where a tap toggles a bookmark's checked flag and the
 * delete button works on the checked ones. The flags live on the bookmarks in the hosting
 * activity's list, so this fragment, its rows and the activity's delete all share them. The
 * activity does the deletion itself. After each toggle or base-class update, updateDeleteButton
 * enables the button only while at least one flag is set.
 */
package com.torbetia.alexandrov.library.fragments.bookmark;

import android.os.Bundle;
import android.view.View;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.BookmarksListActivity;
import com.torbetia.alexandrov.library.model.Bookmark;

/**
 * Edit mode of the bookmark list: a tap checks or unchecks a bookmark, the delete button removes
 * the checked ones. The title bar's cancel leaves the mode.
 */
public class EditBookmarkListFragment extends BookmarksFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Edit mode starts with nothing chosen.
        if(savedInstanceState == null)
        {
            // A restored fragment skips this block and leaves the flags as they are.
            BookmarksListActivity activity = getBookmarksActivity();
            if(activity != null && activity.m_bookmarks != null)
            {
                for(Bookmark bookmark : activity.m_bookmarks)
                    bookmark.setChecked(false);
            }
        }
    }

    @Override
    protected void initView(View view)
    {
        // The base class's button becomes the delete button in this mode.
        btnDelete.setVisibility(View.VISIBLE);
        btnDelete.setText(R.string.bookmarks_delete);
        btnDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                BookmarksListActivity activity = getBookmarksActivity();
                // Without a host activity the tap does nothing.
                if(activity != null)
                    activity.deleteBookmarks();
            }
        });
    }

    @Override
    protected void onUpdated()
    {
        // Recomputes the button state after the base class reports an update, so it matches the
        // flags once the list changes.
        updateDeleteButton();
    }

    @Override
    protected boolean isEditMode()
    {
        return true;
    }

    @Override
    protected void onBookmarkClick(Bookmark bookmark)
    {
        bookmark.setChecked(!bookmark.isChecked());
        // Rows are redrawn so the new check state shows at once.
        refreshRows();
        updateDeleteButton();
    }

    /**
     * Stops at the first checked bookmark. With no activity or no list, the button is disabled.
     */
    private void updateDeleteButton()
    {
        boolean anyChecked = false;
        BookmarksListActivity activity = getBookmarksActivity();
        if(activity != null && activity.m_bookmarks != null)
        {
            for(Bookmark bookmark : activity.m_bookmarks)
            {
                if(bookmark.isChecked())
                {
                    anyChecked = true;
                    break;
                }
            }
        }
        btnDelete.setEnabled(anyChecked);
    }
}
