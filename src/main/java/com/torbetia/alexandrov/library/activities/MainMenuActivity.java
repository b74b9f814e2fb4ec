/*
 * Acts as a hub with no screen of its own: it puts the next screen in m_startIntent and starts it
 * on each resume, and closes the task when nothing is chosen. The choice comes first from the
 * open-last-book setting, then from a command extra on the launching, new or returned intent.
 * While alive it also registers itself with the ad manager under the menu ad group.
 */
package com.torbetia.alexandrov.library.activities;

import android.content.Intent;
import android.os.Bundle;

import com.torbetia.alexandrov.library.LibraryDefines;
import com.torbetia.alexandrov.library.ad.LibraryAdManager;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.utils.BookUtils;
import com.torbetia.alexandrov.library.utils.Utils;
import com.squareup.picasso.RequestCreator;

public abstract class MainMenuActivity extends WallpaperActivity {

	public static final String INTENT_EXTRA_COMMAND = "command";

	protected Intent m_startIntent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Boolean openLastBook = getLibrarySettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_OPEN_LAST_BOOK);
		if (openLastBook) {
			BookInfo book = Utils.getLastReadBook();
			// Only a last-read book whose file is downloaded is reopened; otherwise the command in
			// the intent decides.
			if ((book != null) && (BookUtils.isBookDownloaded(book))) {
				m_startIntent = BookReadActivity.getStartIntent(this, book, true);
				getFirebaseEventSender().sendEventBookOpen(book);
			}
		}

		// The last-book choice wins over any command in the launching intent.
		if (m_startIntent == null)
			parseIntent(getIntent());

		LibraryAdManager adManager = LibraryAdManager.getInstance(this);
		// Pushed here and popped in onDestroy with the same group id, so the two calls must stay
		// paired.
		adManager.pushActiveGroup(LibraryDefines.AD_GROUP_ID_MENU);
		adManager.setActivity(this);
	}

	@Override
	protected void onDestroy() {
		LibraryAdManager adManager = LibraryAdManager.getInstance(this);
		adManager.stopPeriodical();
		adManager.popActiveGroup(LibraryDefines.AD_GROUP_ID_MENU);
		// Clears the manager's activity only if it still points here, so a menu instance
		// registered later is not unset.
		if (adManager.getActivity() == this)
			adManager.setActivity(null);

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Also runs on return from the started screen; onActivityResult has already updated
		// m_startIntent, so a cancelled or command-less result closes the whole task through
		// finishAffinity.
		if (m_startIntent != null)
			startActivityForResult(m_startIntent, 0);
		else
			finishAffinity();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		parseIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// A child screen can return RESULT_OK with a command extra to chain to another screen; for
		// example COMMAND_SETTINGS makes the next onResume start SettingsActivity.
		if (resultCode == RESULT_OK)
			parseIntent(intent);
		else
			m_startIntent = null;
	}

	protected void parseIntent(Intent intent) {
		// A missing extra yields COMMAND_NO, which, like any value not listed below, clears
		// m_startIntent.
		int command = intent.getIntExtra(INTENT_EXTRA_COMMAND, LibraryDefines.COMMAND_NO);
		switch (command) {
			case LibraryDefines.COMMAND_APPLICATIONS:
				m_startIntent = new Intent(this, ApplicationsListActivity.class);
				break;
			case LibraryDefines.COMMAND_BOOKMARKS:
				m_startIntent = new Intent(this, BookmarksListActivity.class);
				break;
			case LibraryDefines.COMMAND_SETTINGS:
				m_startIntent = new Intent(this, SettingsActivity.class);
				break;
			default:
				m_startIntent = null;
				break;
		}
	}

	@Override
	protected RequestCreator transformWallpaper(RequestCreator requestCreator) {
		// Returns the request unchanged, so the wallpaper gets no extra transformation.
		return requestCreator;
	}
}
