package com.torbetia.alexandrov.library.tasks;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.manager.FileManager;

import java.io.File;

/**
 * Downloads the wallpaper of the app info into the app's files. The file name goes under
 * "wallpaper_file", where LibraryApplication.loadWallpaper reads it, and the URL under
 * "wallpaper_url". An empty URL returns to the built-in wallpaper; a failed download keeps the
 * previous one. The listener always gets the file path in use, or null for the built-in one.
 */
public class WallpaperDownloadTask extends AsyncTask<String, Void, String>
{
    public interface IWallpaperDownloadListener
    {
        void onWallpaperReady(String filePath);
    }

    private static final String SETTINGS_NAME_WALLPAPER_FILE = "wallpaper_file";
    private static final String SETTINGS_NAME_WALLPAPER_URL = "wallpaper_url";

    private IWallpaperDownloadListener m_listener;

    private String m_savedFileName = null;
    private String m_savedUrl = null;
    private String m_url = null;
    private String m_fileName = null;
    /** True when the settings should change to m_url and m_fileName. */
    private boolean m_changed = false;

    public WallpaperDownloadTask(@NonNull IWallpaperDownloadListener listener)
    {
        m_listener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        // Read on the UI thread before doInBackground starts; the worker uses only this snapshot.
        LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
        m_savedFileName = settingsManager.get(SETTINGS_NAME_WALLPAPER_FILE);
        m_savedUrl = settingsManager.get(SETTINGS_NAME_WALLPAPER_URL);
    }

    @Override
    protected String doInBackground(String... urls)
    {
        // A null or missing URL counts as empty. Trimming keeps stray spaces from changing the
        // file name or the comparison with the saved URL.
        m_url = urls.length > 0 && urls[0] != null ? urls[0].trim() : "";
        FileManager fileManager = FileManager.getInstance();

        File savedFile = m_savedFileName != null ? fileManager.getFile(m_savedFileName) : null;
        boolean savedExists = savedFile != null && savedFile.exists();

        // Clearing: onPostExecute removes "wallpaper_file", stores the empty URL and deletes the
        // saved file.
        if(TextUtils.isEmpty(m_url))
        {
            m_fileName = null;
            m_changed = true;
            return null;
        }

        // Same picture already on disk: nothing to fetch.
        if(m_url.equals(m_savedUrl) && savedExists)
            return savedFile.getAbsolutePath();

        // The name follows the URL, so an image cached under the old file is never shown for the
        // new one.
        String fileName = "wallpaper_" + Integer.toHexString(m_url.hashCode()) + getExtension(m_url);
        // The download goes to a ".part" file first, so a broken transfer never replaces the file
        // in use. A URL whose hashCode is 255 and whose path ends in .png gives
        // "wallpaper_ff.png", downloaded as "wallpaper_ff.png.part".
        String partName = fileName + ".part";

        String error = fileManager.downloadFile(m_url, partName, null);
        File partFile = fileManager.getFile(partName);
        // An empty body also counts as a failure. m_changed stays false, so the settings keep the
        // previous wallpaper, which is returned if it is still on disk.
        if(error != null || partFile == null || !partFile.exists() || partFile.length() == 0)
        {
            if(partFile != null)
                partFile.delete();
            return savedExists ? savedFile.getAbsolutePath() : null;
        }

        // renameTo is not required to replace an existing file, so an old file with the same name
        // is deleted first.
        File file = new File(partFile.getParentFile(), fileName);
        if(file.exists())
            file.delete();
        // When the rename fails, the saved wallpaper stays in use and the settings are untouched.
        if(!partFile.renameTo(file))
        {
            partFile.delete();
            return savedExists ? savedFile.getAbsolutePath() : null;
        }

        m_fileName = fileName;
        m_changed = true;
        return file.getAbsolutePath();
    }

    @Override
    protected void onPostExecute(String filePath)
    {
        super.onPostExecute(filePath);

        // Settings are written on the UI thread, and only after a new file is in place or the URL
        // was cleared.
        if(m_changed)
        {
            LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
            if(m_fileName != null)
                settingsManager.set(SETTINGS_NAME_WALLPAPER_FILE, m_fileName);
            else
                settingsManager.remove(SETTINGS_NAME_WALLPAPER_FILE);
            settingsManager.set(SETTINGS_NAME_WALLPAPER_URL, m_url);

            // The replaced picture is no longer referenced.
            if(m_savedFileName != null && !m_savedFileName.equals(m_fileName))
            {
                File savedFile = FileManager.getInstance().getFile(m_savedFileName);
                if(savedFile != null && savedFile.exists())
                    savedFile.delete();
            }
        }

        m_listener.onWallpaperReady(filePath);
    }

    /**
     * The extension of the URL path, lower-cased and with its dot, or "" when there is none. The
     * query is cut off first. The dot must follow the last slash, and the extension may have at
     * most four characters: a path ending in pic.JPEG?w=1 gives ".jpeg", and one ending in a.b/pic
     * gives "".
     */
    private static String getExtension(String url)
    {
        String path = url;
        int end = path.indexOf('?');
        if(end >= 0)
            path = path.substring(0, end);
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if(dot > slash && path.length() - dot <= 5)
            return path.substring(dot).toLowerCase();
        return "";
    }
}
