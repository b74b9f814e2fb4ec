/*
 * Builds a popup for one book with either a mark-read or a mark-unread entry, chosen by the book's
 * current state, and a delete entry only when its files are downloaded. The mark entries change
 * the passed BookInfo in place and save it at once. Delete first asks for confirmation in a dialog
 * and does nothing unless the user agrees. The listener is optional and is told only of finished
 * actions.
 */
package com.torbetia.alexandrov.library.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.model.data.BookInfo;

/**
 * The menu of a book item: mark the book read or unread, delete its downloaded files. Each action
 * is stored in the database before the listener hears of it, so the listener can reload the book.
 */
public class PopupMenuUtils {

    public interface IPopupMenuListener {
        /**
         * Called after the chosen action is done; id is one of R.id.mi_book_*.
         */
        void onMenuItemSelected(int id);
    }

    /**
     * An Activity is needed rather than any context, since delete opens an AlertDialog on it;
     * listener may be null.
     */
    public static void showMenuBook(@NonNull final Activity activity, @NonNull View anchor, @NonNull final BookInfo bookInfo, final IPopupMenuListener listener) {
        PopupMenu popupMenu = new PopupMenu(activity, anchor);
        Menu menu = popupMenu.getMenu();
        if (bookInfo.isRead()) {
            menu.add(Menu.NONE, R.id.mi_book_mark_unread, 0, R.string.menu_book_mark_unread);
        } else {
            menu.add(Menu.NONE, R.id.mi_book_mark_read, 0, R.string.menu_book_mark_read);
        }
        // Order 1 keeps delete below the read entry, which has order 0.
        if (BookUtils.isBookDownloaded(bookInfo)) {
            menu.add(Menu.NONE, R.id.mi_book_delete, 1, R.string.menu_book_delete);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final int id = item.getItemId();
                if (id == R.id.mi_book_mark_read) {
                    // The caller's BookInfo instance changes here, so it already shows the new
                    // state when the listener runs.
                    bookInfo.setRead();
                    // The write runs on the UI thread, inside the click callback, with a fresh
                    // helper each time.
                    new BookInfoDbHelper().set(bookInfo);
                    notifySelected(listener, id);
                } else if (id == R.id.mi_book_mark_unread) {
                    bookInfo.clearRead();
                    new BookInfoDbHelper().set(bookInfo);
                    notifySelected(listener, id);
                } else if (id == R.id.mi_book_delete) {
                    // The click is reported as handled at once; the listener hears of the delete
                    // only after Yes.
                    confirmDelete(activity, bookInfo, listener);
                } else {
                    // Unknown ids are left to the menu's default handling.
                    return false;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    private static void confirmDelete(Activity activity, final BookInfo bookInfo, final IPopupMenuListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.menu_book_delete_confirm, bookInfo.title))
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Deletes the files, bookmarks and pages; the book stays listed, reset.
                        BookUtils.deleteBook(bookInfo);
                        notifySelected(listener, R.id.mi_book_delete);
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No, or cancelling, leaves the book untouched and sends no callback.
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .show();
    }

    private static void notifySelected(IPopupMenuListener listener, int id) {
        // With no listener the action still happens; only the notice is dropped.
        if (listener != null) {
            listener.onMenuItemSelected(id);
        }
    }
}
