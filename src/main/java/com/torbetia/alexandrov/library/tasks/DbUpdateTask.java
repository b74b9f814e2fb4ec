package com.torbetia.alexandrov.library.tasks;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.DbHelper;

/**
 * Brings the local database up to date at start-up, on a worker thread. Opening it creates a
 * missing file or upgrades an older one (DbHelper.upgrade converts the title-keyed book rows of
 * versions 1 and 2). When the file was created or upgraded, the stored list versions
 * ("db_version_books", "db_version_fanfics", "db_version_apps", "db_version_ads") are reset to -1,
 * so the data service loads every list into the database again and merges it with the rows kept.
 */
public class DbUpdateTask extends AsyncTask<Void, Void, Integer>
{
    /**
     * Every key listed here is reset after a create or upgrade. A list whose key is left out is
     * not loaded again.
     */
    private static final String[] DATA_VERSION_KEYS = {
        "db_version_books", "db_version_fanfics", "db_version_apps", "db_version_ads"
    };

    public interface IDbUpdateListener
    {
        /** On the UI thread before the update starts. */
        void onDbUpdateBegin();
        /** On the UI thread when the update is over, whether or not anything changed. */
        void onDbUpdateEnd();
    }

    private IDbUpdateListener m_listener;

    public DbUpdateTask(@NonNull IDbUpdateListener listener)
    {
        m_listener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        m_listener.onDbUpdateBegin();
    }

    /**
     * Returns the version the file had before it was created (0) or upgraded, or -1 when it was
     * already up to date.
     */
    @Override
    protected Integer doInBackground(Void... voids)
    {
        int updatedFrom = DbHelper.update();
        // 0 also counts: a freshly created file has no rows, so the lists must be loaded just as
        // after an upgrade.
        if (updatedFrom >= 0)
        {
            LibrarySettingsManager settings = LibraryApplication.getInstance().getSettingsManager();
            for (String key : DATA_VERSION_KEYS)
                settings.set(key, -1);
        }
        return updatedFrom;
    }

    @Override
    protected void onPostExecute(Integer updatedFrom)
    {
        super.onPostExecute(updatedFrom);
        // The listener gets no result; it is called the same way whether or not the versions were
        // reset.
        m_listener.onDbUpdateEnd();
    }
}
