/*
 * Downloads, locates, copies and deletes files in the app's internal and external storage through
 * a lazily created singleton. The Default location picks internal or external storage from the
 * use-external-memory setting, and on lookup falls back to the other storage only if the file
 * already exists there. Downloads stream the HTTP body through openFileOutputStream, which
 * resolves the path via getFile. Moves and copies go through file channels and transferAll. Most
 * operations report failure by return value rather than by throwing.
 */
package com.torbetia.alexandrov.library.manager;

import android.os.Environment;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;

public class FileManager
{
    public interface IFileDownloadListener
    {
        /**
         * Polled after each chunk is written; returning true stops the loop, leaves the partial
         * file on disk and the download still returns null.
         */
        boolean isFileDownloadCancelled();
    }

    public enum Location
    {
        /**
         * Resolved through the use-external-memory setting, with getFile falling back to the other
         * storage for existing files.
         */
        Default,
        Internal,
        External
    }

    // region Singleton
    private static FileManager m_instance = null;

    /**
     * Creates the instance on the first call; the synchronized block keeps two threads that both
     * pass the first null check from creating two instances.
     */
    public static FileManager getInstance()
    {
        if (m_instance == null) {
            synchronized (FileManager.class) {
                if (m_instance == null) {
                    m_instance = new FileManager();
                }
            }
        }
        return m_instance;
    }

    // endregion

    protected FileManager() {
    }

    public String downloadFile(String urlRequest, String fileName, IFileDownloadListener listener) {
        return downloadFile(urlRequest, fileName, listener, Location.Default);
    }

    /**
     * Returns null on success, the localized prefix plus code and message on a non-200 response,
     * or e.toString() on any exception.
     */
    public String downloadFile(String urlRequest, String fileName, IFileDownloadListener listener, Location location) {
        String errorMessage;
        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(urlRequest);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // Expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // E.g. a 404 yields the prefix followed by "404 Not Found"; returning here still
                // runs the finally block, which disconnects.
                return LibraryApplication.getInstance().getString(R.string.download_file_error_http_result) + connection.getResponseCode() + " " + connection.getResponseMessage();
            }

            // download the file
            input = connection.getInputStream();

            // With Default, getFile may resolve to the fallback storage if the file already exists
            // there, so a re-download overwrites that copy in place.
            output = openFileOutputStream(fileName, location);

            byte data[] = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                // Only count bytes are written, since the last read usually fills less than the
                // 4096-byte buffer.
                output.write(data, 0, count);

                // allow canceling with back button
                if (listener != null && listener.isFileDownloadCancelled()) {
                    break;
                }
            }
            errorMessage = null;
        } catch (Exception e) {
            // Also catches the NullPointerException from opening a null File when the storage
            // directory is unavailable.
            errorMessage = e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
                ignored.printStackTrace();
            }

            if (connection != null)
                connection.disconnect();
        }

        return errorMessage;
    }

    public File getFile(String fileName) {
        return getFile(fileName, Location.Default);
    }

    /**
     * Returns null when the chosen directory is unavailable; getExternalFilesDir returns null when
     * external storage is not mounted.
     */
    public File getFile(String fileName, Location location) {
        File file = null;
        switch(location) {
            case Internal: {
                File dir = getFilesDirInternal();
                if (dir != null) {
                    file = new File(dir.getPath(), fileName);
                }
            } break;
            case External: {
                File dir = getFilesDirExternal();
                if (dir != null) {
                    file = new File(dir.getPath(), fileName);
                }
            } break;
            default: {
                File dir = getFilesDir();
                if (dir != null) {
                    file = new File(dir.getPath(), fileName);
                }

                // fall back to the other storage only if the file exists there
                if (file == null || !file.exists()) {
                    dir = getFallbackFilesDir();
                    if (dir != null)
                    {
                        File otherFile = new File(dir.getPath(), fileName);
                        if (otherFile.exists()) {
                            file = otherFile;
                        }
                    }
                }
            } break;
        }

        return file;
    }

    public File getSharedFile(String fileName) {
        File dir = getSharedFilesDir();
        // Points into the shared external storage root, not the app's private directories.
        return new File(dir.getPath(), fileName);
    }

    public FileInputStream openFileInputStream(String fileName) throws FileNotFoundException {
        return new FileInputStream(getFile(fileName));
    }

    public FileOutputStream openFileOutputStream(String fileName) throws FileNotFoundException {
        return openFileOutputStream(fileName, Location.Default);
    }

    public FileOutputStream openFileOutputStream(String fileName, Location location) throws FileNotFoundException {
        return new FileOutputStream(getFile(fileName, location));
    }

    public boolean deleteFile(String fileName) {
        return deleteFile(fileName, Location.Default);
    }

    public boolean deleteFile(String fileName, Location location) {
        File file = getFile(fileName, location);
        // An already absent file counts as deleted, so the method returns true.
        return !file.exists() || file.delete();
    }

    /**
     * Depth-first, so children are removed before their directory; File.delete fails on a
     * non-empty directory.
     */
    public void deleteDirectory(File file)
    {
        if (file.exists()) {
            if (file.isDirectory()) {
                for (File item : file.listFiles()) {
                    deleteDirectory(item);
                }
            }
            file.delete();
        }
    }

    /**
     * Empties the directory but keeps the directory itself.
     */
    public void cleanDirectory(final File file) {
        if (file.exists() && file.isDirectory()) {
            for (File item : file.listFiles()) {
                deleteDirectory(item);
            }
        }
    }

    /**
     * Copies, then deletes the source only on success; after a failure the partial target is
     * removed. The source is opened outside the try, so a missing source throws before anything
     * is cleaned up; a target that cannot be opened throws after the source is closed.
     */
    public boolean movePrivateFile(String fileName, boolean movingToExternal) throws FileNotFoundException {
        File source, target;
        if (movingToExternal) {
            source = new File(getFilesDirInternal().getPath(), fileName);
            target = new File(getFilesDirExternal().getPath(), fileName);
        } else {
            source = new File(getFilesDirExternal().getPath(), fileName);
            target = new File(getFilesDirInternal().getPath(), fileName);
        }

        FileChannel in = new FileInputStream(source).getChannel();
        FileChannel out = null;
        boolean result = true;
        try {
            out = new FileOutputStream(target).getChannel();
            // True only when the bytes copied equal the source size, so a short transfer counts as
            // failure and the partial target is deleted.
            result = transferAll(in, out) == in.size();
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException ignored) { }
            if (out != null)
                try {
                    out.close();
                } catch (IOException ignored) { }
        }

        if (result) {
            source.delete();
        } else {
            target.delete();
        }

        return result;
    }

    /**
     * Copies between a given directory and the app's Default-location file: toShare copies the app
     * file out, otherwise the outside file comes in. Returns "" on success or the exception
     * message; a target that cannot be opened is caught as an IOException here, while a missing
     * source throws.
     */
    public String copyShareFile(File dir, String fileName, boolean toShare) throws FileNotFoundException {
        File source, target;
        if (toShare) {
            source = getFile(fileName);
            target = new File(dir.getPath(), fileName);
        } else {
            source = new File(dir.getPath(), fileName);
            // Default lookup means an incoming copy overwrites the fallback-storage file if only
            // that one exists.
            target = getFile(fileName);
        }

        FileChannel in = new FileInputStream(source).getChannel();
        FileChannel out = null;
        try {
            out = new FileOutputStream(target).getChannel();
            transferAll(in, out);
        } catch (IOException e) {
            e.printStackTrace();
            return e.getMessage();
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException ignored) { }
            if (out != null)
                try {
                    out.close();
                } catch (IOException ignored) { }
        }

        return "";
    }

    /**
     * A single transferTo call may copy fewer bytes than size for large files, so it is repeated
     * until the whole file is copied or nothing more moves. Returns the bytes copied.
     */
    private static long transferAll(FileChannel in, FileChannel out) throws IOException {
        long done = 0, count;
        // E.g. for a 10 MB file, if the first call moves 8 MB, the next copies the remaining 2 MB
        // from offset 8 MB; a zero-byte transfer ends the loop early.
        while (done < in.size() && (count = in.transferTo(done, in.size() - done, out)) > 0)
            done += count;
        return done;
    }

    private File getSharedFilesDir() {
        return Environment.getExternalStorageDirectory();
    }

    private File getFilesDir() {
        // The setting value is cast to Boolean and unboxed, so a missing setting would throw here.
        return (Boolean)LibraryApplication.getInstance().getSettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_USE_EXTERNAL_MEMORY)
                ? getFilesDirExternal() : getFilesDirInternal();
    }

    /**
     * Always the opposite storage of getFilesDir, used only for lookup fallback.
     */
    private File getFallbackFilesDir() {
        return (Boolean)LibraryApplication.getInstance().getSettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_USE_EXTERNAL_MEMORY)
                ? getFilesDirInternal() : getFilesDirExternal();
    }

    private File getFilesDirInternal() {
        return LibraryApplication.getInstance().getFilesDir();
    }

    private File getFilesDirExternal() {
        // The null type argument gives the app's root external files directory.
        return LibraryApplication.getInstance().getExternalFilesDir(null);
    }
}
