/*
 * Copies the app's data to or from a shared directory on a background thread, with the share flag
 * choosing the direction. When sharing, onPreExecute gathers the cover and text files of
 * downloaded books plus any wallpaper file and reports how many steps to expect. doInBackground
 * then writes the settings save, the database save and those files, in that order. When loading,
 * each entry in the directory is restored according to its name, and the directory is removed only
 * if nothing failed. A partial wake lock is held from onPreExecute until onPostExecute, and
 * progress counts and the final error text reach the listener on the UI thread.
 */
package com.torbetia.alexandrov.library.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.db.DbHelper;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.utils.AppDataUtils;
import com.torbetia.alexandrov.library.utils.BookUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class AppDataCopyTask extends AsyncTask<Void, Integer, String>
{
    /**
     * Fixed names let loadData tell the settings and database saves apart from the book and
     * wallpaper files kept in the same directory.
     */
    private static final String SAVE_FILE_NAME_SETTINGS = "settings.sav";
    private static final String SAVE_FILE_NAME_DB = "db.sav";

    /**
     * The listener gets the total step count, then the running count, then the error text, where
     * empty means success; loadData also passes it to the preferences loader through the inherited
     * interface.
     */
    public interface IAppDataCopyListener extends AppDataUtils.ISharedPreferencesLoadListener
    {
        void onAppDataCopyBegin(int iLength);
        void onAppDataCopied(int iCopied);
        void onAppDataCopyEnd(String strError);
    }

    /**
     * Filled only in onPreExecute when sharing and read only by saveData; when loading it stays
     * empty.
     */
    private List<String>            m_files = new ArrayList<String>();
    private String                  m_shareDir;
    private FileManager             m_fileManager;
    private boolean                 m_share;
    private AppDataCopyTask.IAppDataCopyListener m_listener;

    private PowerManager.WakeLock   m_wakeLock;

    /**
     * sharedDir is resolved through the FileManager in both onPreExecute and doInBackground; share
     * true saves into it and share false loads from it.
     */
    public AppDataCopyTask(String sharedDir, boolean share, @NonNull AppDataCopyTask.IAppDataCopyListener listener)
    {
        m_shareDir = sharedDir;
        m_share = share;
        m_listener = listener;
    }

    @Override
    public void onPreExecute()
    {
        super.onPreExecute();
        m_fileManager = FileManager.getInstance();

        PowerManager powerManager = (PowerManager) LibraryApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running during the copy and is released in
        // onPostExecute whether the result is success or an error.
        m_wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        m_wakeLock.acquire();

        // The length is the number of progress steps to expect: for example, 3 downloaded books
        // and a wallpaper give 3*2 + 1 + 2 = 9 when sharing.
        int iLength = 0;
        if(m_share)
        {
            // Collect files
            BookInfoDbHelper db = new BookInfoDbHelper();
            for(BookInfo book: db.getAll())
            {
                // Only downloaded books have files to copy, and each adds two entries, cover and
                // text.
                if(BookUtils.isBookDownloaded(book))
                {
                    m_files.add(book.fileCover);
                    m_files.add(book.fileText);
                }
            }
            String strWallpaperFile = LibraryApplication.getInstance().getSettingsManager().get("wallpaper_file");
            if(strWallpaperFile != null)
            {
                m_files.add(strWallpaperFile);
            }
            iLength += m_files.size();
            iLength += 2; // For settings and database files
        }
        else
        {
            // Loading counts every entry in the directory, including the two saves, matching the
            // one step loadData publishes per entry; a missing directory gives 0.
            File f = m_fileManager.getSharedFile(m_shareDir);
            if(f.exists() && f.isDirectory())
            {
                iLength = f.listFiles().length;
            }
        }

        m_listener.onAppDataCopyBegin(iLength);
    }

    @Override
    protected String doInBackground(Void... params)
    {
        File f = m_fileManager.getSharedFile(m_shareDir);
        // An empty result means success; otherwise it holds a message built from a string
        // resource.
        String strResult = "";
        if(m_share)
        {
            strResult = saveData(f);
        }
        else
        {
            strResult = loadData(f);
        }
        return strResult;
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        // values[0] is the running count published by saveData or loadData.
        m_listener.onAppDataCopied(values[0]);
    }

    @Override
    protected void
    onPostExecute(String strError)
    {
        super.onPostExecute(strError);
        m_wakeLock.release();
        m_listener.onAppDataCopyEnd(strError);
    }

    /**
     * Starts from an empty directory by cleaning an existing one or creating it, then writes
     * settings, database and files in order. Each step runs only if the previous one returned null
     * or empty. The first failure is wrapped with its path into a string resource and stops the
     * sequence. Returns the empty string on success.
     */
    protected String saveData(File f)
    {
        String strError = "";

        if(f.exists())
        {
            m_fileManager.cleanDirectory(f);
        }
        else
        {
            f.mkdir();
        }

        LibraryApplication app = LibraryApplication.getInstance();
        // Checked again because mkdir may not have created the directory; then nothing is written
        // and the create-directory error is returned.
        if(f.exists())
        {
            File fileSettings = new File(f.getPath(), SAVE_FILE_NAME_SETTINGS);
            strError = AppDataUtils.saveSharedPreferencesToFile(fileSettings, app.getSettingsManager().getSharedPreferences());
            if (strError == null || strError.isEmpty())
            {
                // Progress is 1 after settings and 2 after the database, then rises by one per
                // copied file, ending at m_files.size() + 2, the length given in onPreExecute.
                publishProgress(1);
                File fileDb = new File(f.getPath(), SAVE_FILE_NAME_DB);
                DbHelper db = app.getDbHelper();
                strError = AppDataUtils.saveDatabaseToFile(fileDb, app, db.getDbFileName());
                if (strError == null || strError.isEmpty())
                {
                    // The database helper is closed after the save attempt on both the success and
                    // the failure path.
                    db.close();
                    publishProgress(2);
                    int iCopied = 2;
                    for(String strFile: m_files)
                    {
                        try
                        {
                            // A copy can fail by returning a message or by throwing
                            // FileNotFoundException; both produce the same wrapped error and stop
                            // the loop.
                            strError = m_fileManager.copyShareFile(f, strFile, m_share);
                            if (strError != null && !strError.isEmpty())
                            {
                                strError = app.getString(R.string.error_save_share_book_file, f.getAbsolutePath() +
                                        File.separator + strFile, strError);
                                break;
                            }
                        }
                        catch (FileNotFoundException ex)
                        {
                            strError = app.getString(R.string.error_save_share_book_file, f.getAbsolutePath() +
                                    File.separator + strFile, ex.getMessage());
                            break;
                        }
                        publishProgress(++iCopied);
                    }
                } else
                {
                    strError = app.getString(R.string.error_save_share_db, fileDb.getAbsolutePath(),
                            strError);
                    db.close();
                }
            } else
            {
                strError = app.getString(R.string.error_save_share_settings, fileSettings.getAbsolutePath(),
                        strError);
            }

            // Any error above deletes the whole directory, so a failed save leaves no partial
            // copy.
            if (strError != null && !strError.isEmpty())
            {
                m_fileManager.deleteDirectory(f);
            }
        }
        else
        {
            strError = app.getString(R.string.error_create_directory, f.getAbsolutePath());
        }

        return strError;
    }

    /**
     * Restores entries in listFiles order, which File does not define, so the settings, database
     * and book files may come in any order. Each entry overwrites strError, so an empty value
     * after the loop means every entry succeeded; the first failure breaks out. A missing
     * directory returns the empty string without progress.
     */
    protected String loadData(File f)
    {
        String strError = "";

        LibraryApplication app = LibraryApplication.getInstance();
        if(f.exists())
        {
            int iCopied = 0;
            File [] files = f.listFiles();
            for(File file: files)
            {
                if(file.getName().equals(SAVE_FILE_NAME_SETTINGS))
                {
                    LibrarySettingsManager settings = app.getSettingsManager();
                    strError = AppDataUtils.loadSharedPreferencesFromFile(settings.getSharedPreferences(), file, m_listener);
                    if(TextUtils.isEmpty(strError))
                    {
                        settings.refresh(app);
                    }
                    else
                    {
                        strError = app.getString(R.string.error_load_share_settings, file.getAbsolutePath(),
                                strError);
                        break;
                    }
                }
                else if(file.getName().equals(SAVE_FILE_NAME_DB))
                {
                    // The database helper is closed after the load attempt on both the success and
                    // the failure path.
                    DbHelper db = app.getDbHelper();
                    strError = AppDataUtils.loadDatabaseFromFile(file, app, db.getDbFileName());
                    if(strError == null || strError.isEmpty())
                    {
                        db.close();
                    }
                    else
                    {
                        strError = app.getString(R.string.error_load_share_db, file.getAbsolutePath(),
                                strError);
                        db.close();
                        break;
                    }
                }
                else
                {
                    String strFile = file.getName();
                    try
                    {
                        // Any other entry is taken as a book or wallpaper file and copied back
                        // with m_share false, the load direction.
                        strError = m_fileManager.copyShareFile(f, strFile, m_share);
                        if (strError != null && !strError.isEmpty())
                        {
                            strError = app.getString(R.string.error_load_share_book_file, f.getAbsolutePath() +
                                    File.separator + strFile, strError);
                            break;
                        }
                    }
                    catch (FileNotFoundException ex)
                    {
                        strError = app.getString(R.string.error_load_share_book_file, f.getAbsolutePath() +
                                File.separator + strFile, ex.getMessage());
                        break;
                    }
                }
                // One step per directory entry, matching the count reported in onPreExecute.
                publishProgress(++iCopied);
            }

            // Deleted only on success, so after a failure the saved files stay in the directory.
            if(strError == null || strError.isEmpty())
            {
                m_fileManager.deleteDirectory(f);
            }
        }

        return strError;
    }
}
