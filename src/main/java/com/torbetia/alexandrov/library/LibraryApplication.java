/*
 * Serves as the abstract application base. The constructor records the single instance in a static
 * field, so getInstance() reaches it from anywhere. onCreate builds a Firebase event sender that
 * is exposed through a getter. Subclasses must supply the database helper, ad setup, settings
 * manager, package and version names, side-panel images, wallpaper loading, command-activity
 * launching and the data-service intent. The book preview intent, the group and contact links, and
 * the side-panel modifier have default implementations that subclasses may override.
 */
package com.torbetia.alexandrov.library;

import android.app.Application;
import android.content.Intent;

import com.torbetia.alexandrov.library.activities.BaseActivity;
import com.torbetia.alexandrov.library.activities.BookPreviewActivity;
import com.torbetia.alexandrov.library.activities.SidePanelTitlebarWallpaperActivity;
import com.torbetia.alexandrov.library.analytics.firebase.FirebaseEventSender;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.DbHelper;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.squareup.picasso.RequestCreator;

public abstract class LibraryApplication extends Application
{
	/**
	 * Assigned in the constructor, so getInstance() returns null until the framework has
	 * constructed the application object and returns that instance afterwards.
	 */
	private static LibraryApplication m_instance;

    /**
     * Null until onCreate runs, so getFirebaseEventSender() returns null before that.
     */
    private FirebaseEventSender m_firebaseEventSender;

	public static LibraryApplication getInstance()
	{
		return m_instance;
	}
	
	protected LibraryApplication()
	{
		super();
		m_instance = this;
	}
	
	@Override
    public void onCreate()
    {
		super.onCreate();

        m_firebaseEventSender = new FirebaseEventSender(this);
	}

    public abstract DbHelper getDbHelper();

    public abstract void initAd();

    public abstract LibrarySettingsManager getSettingsManager();

    public abstract String getAppPackageName();

    public abstract String getAppVersionName();

    /**
     * The book count is ignored here; subclasses can override to use it.
     */
    public Intent getBookPreviewActivityStartIntent(BookInfo bookInfo, int bookCount)
    {
        // The default ignores bookCount and builds the preview intent from this context and the
        // book info alone.
        return BookPreviewActivity.getStartIntent(this, bookInfo);
    }

    public abstract int getSidePanelLogo();

    public abstract int getSidePanelHeaderWallpaper();

    public abstract RequestCreator loadWallpaper();

    public abstract void startCommandActivity(BaseActivity context, int command);

    public abstract Intent getDataServiceStartIntent();

    public String getAppGroupLink()
    {
        // Read from string resources on every call.
        return getString(R.string.uri_app_group);
    }

    public String getContactLink()
    {
        return getString(R.string.uri_contact);
    }

    public FirebaseEventSender getFirebaseEventSender()
    {
        return m_firebaseEventSender;
    }

    public SidePanelTitlebarWallpaperActivity.SidePanelTitlebarWallpaperModifier getSidePanelTitlebarWallpaperModifier(SidePanelTitlebarWallpaperActivity activity)
    {
        // Creates a new modifier bound to the given activity on each call; nothing is cached.
        return new SidePanelTitlebarWallpaperActivity.SidePanelTitlebarWallpaperModifier(activity);
    }
}
