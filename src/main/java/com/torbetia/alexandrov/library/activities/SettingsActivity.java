/*
 * Links each settings control to an action: toggling external memory moves the files of every
 * downloaded book, one button opens promo transfer only for promoted installs, and others open
 * contact, a confirmed delete-all, and the privacy policy. Long operations run as background tasks
 * that call back into this activity, which shows a horizontal progress dialog sized by
 * m_progressMax and advances it book by book. moveAllBooksFiles and deleteAllBooks set
 * m_progressMax before starting their task, so the Begin callbacks can read it.
 */
package com.torbetia.alexandrov.library.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.BooksDeleteTask;
import com.torbetia.alexandrov.library.tasks.BooksFilesMoveTask;
import com.torbetia.alexandrov.library.utils.BookUtils;
import com.torbetia.alexandrov.library.utils.ContactUtils;
import com.torbetia.alexandrov.library.utils.SoftUtils;
import com.torbetia.alexandrov.library.widget.control.ButtonControl;
import com.torbetia.alexandrov.library.widget.control.CheckControl;
import com.torbetia.alexandrov.library.widget.control.SingleControl;

public class SettingsActivity extends SidePanelTitlebarWallpaperActivity implements BooksFilesMoveTask.IBooksFilesMoveListener, BooksDeleteTask.IBooksDeleteListener {

	/**
	 * Number of downloaded books in the current task; set before execute so the Begin callbacks
	 * can size the dialog with it.
	 */
	private int m_progressMax;
	/**
	 * Only the delete task is kept, so onProgressCancelled can stop only deletion.
	 */
	private BooksDeleteTask m_booksDeleteTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.content_settings);

		setTitlebarTitle(R.string.title_settings);

		CheckControl cbUseExternal = (CheckControl) findViewById(R.id.fc_use_external_memory);
		cbUseExternal.setListener(new SingleControl.ISingleControlListener() {
			@Override
			public void onControlClick(SingleControl control) {
				CheckControl cc = (CheckControl) control;
				// Passes the control's current state as the target: true means external memory.
				moveAllBooksFiles(cc.isSet());
			}
		});

		ButtonControl bcPromoTransfer = (ButtonControl) findViewById(R.id.bc_promo_transfer);
		boolean promoted = getLibrarySettingsManager().get("promoted", false);
		// Without promotion, both the transfer button and the v_promo_transfer view are hidden.
		if (promoted) {
			bcPromoTransfer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(SettingsActivity.this, PromotionActivity.class);
					startActivity(intent);
				}
			});
		} else {
			bcPromoTransfer.setVisibility(View.GONE);
			findViewById(R.id.v_promo_transfer).setVisibility(View.GONE);
		}

		ButtonControl bcContact = (ButtonControl) findViewById(R.id.bc_contact);
		bcContact.setListener(new SingleControl.ISingleControlListener() {
			@Override
			public void onControlClick(SingleControl control) {
				LibraryApplication app = LibraryApplication.getInstance();
				ContactUtils.showContactDialog(SettingsActivity.this, app.getContactLink());
			}
		});

		ButtonControl bcDeleteAllBooks = (ButtonControl) findViewById(R.id.bc_delete_all_books);
		bcDeleteAllBooks.setListener(new SingleControl.ISingleControlListener() {
			@Override
			public void onControlClick(SingleControl control) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

				builder.setMessage(R.string.delete_all_books_confirm);

				// Deletion starts only after the user confirms.
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteAllBooks();
					}
				});
				builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		ButtonControl bcPrivacyPolicy = (ButtonControl) findViewById(R.id.bc_privacy_policy);
		bcPrivacyPolicy.setListener(new SingleControl.ISingleControlListener() {
			@Override
			public void onControlClick(SingleControl control) {
				SoftUtils.openUri(SettingsActivity.this, getString(R.string.uri_privacy_policy));
			}
		});
	}

	@Override
	protected void onProgressCancelled() {
		super.onProgressCancelled();
		// Null when no deletion has started in this activity; cancel is called with false, so the
		// running work is not interrupted.
		if (m_booksDeleteTask != null)
			m_booksDeleteTask.cancel(false);
	}

	@Override
	public void onBooksFilesMoveBegin(boolean external) {
		// The title names the direction of the move; the maximum comes from m_progressMax, so 12
		// downloaded books give a bar from 0 to 12.
		ProgressDialog progressDialog = createProgress(external?getResources().getString(R.string.move_books_files_to_external_title):
				getResources().getString(R.string.move_books_files_to_internal_title), false, false);
		progressDialog.setMax(m_progressMax);
		progressDialog.setProgress(0);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.show();
	}

	@Override
	public void onBookFilesMoved(int count, BookInfo book) {
		// The count from the task is passed straight on to progress.
		progress(count);
	}

	@Override
	public void onBooksFilesMoveEnd(String error) {
		destroyProgress();

		// A null or empty error means success and shows nothing.
		if ((error != null) && !error.isEmpty()) {
			Toast.makeText(this, getString(R.string.move_books_files_error) + error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBooksDeleteBegin() {
		ProgressDialog progressDialog = createProgress(getResources().getString(R.string.delete_books_title), true, false);
		progressDialog.setMax(m_progressMax);
		progressDialog.setProgress(0);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.show();
	}

	@Override
	public void onBookDeleted(int count, BookInfo book) {
		progress(count);
	}

	@Override
	public void onBooksDeleteEnd(String error) {
		destroyProgress();

		if ((error != null) && !error.isEmpty()) {
			Toast.makeText(this, getString(R.string.delete_books_error) + error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBooksDeleteCancel(int count, String message) {
		destroyProgress();

		String text;
		// With no message, the count is formatted into the delete_books_progress string; for a
		// count of 3 that string gets 3.
		if (message == null)
			text = getString(R.string.delete_books_progress, count);
		else
			text = message;
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	private void moveAllBooksFiles(boolean external) {
		BookInfoDbHelper db = new BookInfoDbHelper();
		BookInfoArray books = new BookInfoArray();
		// Only downloaded books are collected; entries with no files are skipped.
		for (BookInfo book: db.getAll())
			if (BookUtils.isBookDownloaded(book))
				books.add(book);
		m_progressMax = books.size();

		// With no downloaded books no task starts, so no dialog appears and no callback fires.
		if (m_progressMax > 0) {
			BooksFilesMoveTask task = new BooksFilesMoveTask(external, this);
			task.execute(books);
		}
	}

	private void deleteAllBooks() {
		BookInfoDbHelper db = new BookInfoDbHelper();
		BookInfoArray books = new BookInfoArray();
		for (BookInfo book: db.getAll())
			if (BookUtils.isBookDownloaded(book))
				books.add(book);
		m_progressMax = books.size();

		if (m_progressMax > 0) {
			// Replaces any earlier reference, so a cancel reaches only the latest delete task.
			m_booksDeleteTask = new BooksDeleteTask(this);
			m_booksDeleteTask.execute(books);
		}
	}
}
