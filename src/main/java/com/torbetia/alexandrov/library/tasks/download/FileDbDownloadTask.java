/*
 * Helpers that download one remote file into a new, randomly named .json file, over HTTP, from
 * Firebase Storage, or over FTP with a bounded number of retries. Each helper returns the file, or
 * null on failure or cancellation, and deletes files it created that will not be returned. The
 * Storage download is asynchronous: the calling thread blocks in waitLoaded until a success or
 * failure listener calls notifyLoaded. waitLoaded then clears the flag, so the helper can be used
 * again.
 */
package com.torbetia.alexandrov.library.tasks.download;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.torbetia.alexandrov.library.LibraryDefines;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.services.DataService;
import com.torbetia.alexandrov.library.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public abstract class FileDbDownloadTask extends DataTask {

    // set by notifyLoaded and taken by waitLoaded, so a notify that comes first is not lost
    private boolean m_loaded = false;

    public FileDbDownloadTask (DataService service, DataTaskData data) { super(service, data); }


    protected File downloadFileFromHttp (String fileUrl) {
        // A random UUID name gives each download its own file.
        File file = FileManager.getInstance().getFile(UUID.randomUUID().toString() + ".json");
        if (!file.exists()) {
            // A failure to create the file is ignored here; the outcome is left to
            // HttpUtils.readHttp.
            try { file.createNewFile(); }
            catch (IOException exc) {}
        }
        File downloaded = HttpUtils.readHttp(fileUrl, file);

        // The prepared file is deleted when readHttp returns null; otherwise its result is
        // returned as is.
        if (downloaded == null) file.delete();
        return downloaded;
    }

    protected File downloadFileFromStorage (StorageReference reference) {
        class FinalFile { File file = null; }
        final FinalFile finalFile = new FinalFile();

        try {
            // Sets the retry limit on the shared FirebaseStorage instance, so it also applies to
            // other downloads through that instance.
            FirebaseStorage.getInstance().setMaxDownloadRetryTimeMillis(TimeUnit.SECONDS.toMillis(LibraryDefines.TIMEOUT_FIREBASE_STORAGE_DOWNLOAD_S));

            final File file = FileManager.getInstance().getFile(UUID.randomUUID().toString() + ".json");
            reference.getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override public void onSuccess (FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // The file is published only on success; failure leaves it null.
                    finalFile.file = file;

                    try { notifyLoaded(); } catch (InterruptedException exc) {}
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override public void onFailure (@NonNull Exception e) {
                    file.delete();

                    try { notifyLoaded(); } catch (InterruptedException exc) {}
                }
            });

            // Blocks this thread until one of the two listeners calls notifyLoaded.
            try { waitLoaded(); } catch (InterruptedException exc) {}
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A cancelled task discards even a completed download.
        if (isCancelled() && finalFile.file != null) {
            finalFile.file.delete();
            finalFile.file = null;
        }
        return finalFile.file;
    }

    protected File downloadFileFromFtp (String server, String user, String password, String fileName) {
        File file = null;

        int countDownload = 0;
        // Makes at most FTP_LOAD_TRY_COUNT attempts, each with a fresh client, and stops early on
        // success or cancellation.
        while (countDownload < LibraryDefines.FTP_LOAD_TRY_COUNT) {
            countDownload++;
            Log.d("FTP", "try: " + String.valueOf(countDownload));
            FTPClient client = new FTPClient();
            try {
                client.connect(server);
                client.login(user, password);
                // In passive mode the client opens the data connection itself.
                client.enterLocalPassiveMode();
                // Binary mode transfers the bytes unchanged.
                client.setFileType(FTP.BINARY_FILE_TYPE);

                InputStream in = client.retrieveFileStream(fileName);
                // A null stream leaves file null, so the loop tries again.
                if (in != null) {
                    file = FileManager.getInstance().getFile(UUID.randomUUID().toString() + ".json");
                    FileUtils.copyInputStreamToFile(in, file);
                }
                client.disconnect();
            }
            catch (Exception e) {
                e.printStackTrace();
                // On any exception the partial file is deleted, so the next attempt starts clean.
                try { client.disconnect(); } catch (IOException exc) {}

                if (file != null) {
                    file.delete();
                    file = null;
                }
            }
            if (isCancelled()) break;

            if (file != null) {
                Log.d("FTP", "downloaded: " + file.getName());
                break;
            }
        }
        if (isCancelled() && file != null) {
            file.delete();
            file = null;
        }
        return file;
    }


    /**
     * Waits on this task's monitor; notifyLoaded from the storage callbacks ends the wait, also
     * when it came before the wait.
     */
    protected synchronized void waitLoaded () throws InterruptedException { while (!m_loaded) wait(); m_loaded = false; }

    /**
     * Setting the flag before notify means a callback that fires before waitLoaded starts still
     * ends the wait.
     */
    protected synchronized void notifyLoaded () throws InterruptedException { m_loaded = true; notify(); }

    @Override
    public boolean isNetworkRequired () { return true; }

    @Override
    public boolean isBlockingTask (DataTask task) {
        // Reports true only for DownloadAppInfo tasks.
        switch (task.getTaskType()) {
            case DownloadAppInfo:
                return true;

            default:
                return false;
        }
    }

}
