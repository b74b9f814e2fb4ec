/*
 * Supplies the app's concrete download tasks to the library data service. Each factory override
 * wraps the incoming DataTaskData in the matching app task class. File-database downloads are
 * enabled and Firebase downloads are not. The static getFileDb reads the downloaded file database
 * back: it looks up the stored file id in settings, fetches that file from FileManager and parses
 * its JSON into a FileDb.
 */
package com.torbetia.alexandrov.app.services;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.torbetia.alexandrov.app.AppApplication;
import com.torbetia.alexandrov.app.content.SettingsManager;
import com.torbetia.alexandrov.app.model.data.FileDb;
import com.torbetia.alexandrov.app.tasks.download.AdArrayDownloadTask;
import com.torbetia.alexandrov.app.tasks.download.AppInfoDownloadTask;
import com.torbetia.alexandrov.app.tasks.download.ApplicationArrayDownloadTask;
import com.torbetia.alexandrov.app.tasks.download.BookInfoArrayDownloadTask;
import com.torbetia.alexandrov.app.tasks.download.FileDbDownloadTask;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.tasks.download.DataTask;
import com.torbetia.alexandrov.library.tasks.download.DataTaskData;
import com.torbetia.alexandrov.library.tasks.download.DbObjectArrayDownloadTask;
import com.torbetia.alexandrov.library.utils.SingletonGson;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DataService extends com.torbetia.alexandrov.library.services.DataService {
    @Override
    protected boolean isDownloadFileDbAllowed() {
        return true;
    }

    @Override
    public boolean isDownloadFirebaseDbAllowed(DbObjectArrayDownloadTask.ContentType contentType) {
        // No case is handled, so the method returns false for every content type.
        switch (contentType) {
        }

        return false;
    }

    @Override
    protected DataTask createAppInfoDownloadTask(DataTaskData dataTaskData) {
        return new AppInfoDownloadTask(this, dataTaskData);
    }

    @Override
    protected DataTask createFileDbDownloadTask(DataTaskData dataTaskData) {
        return new FileDbDownloadTask(this, dataTaskData);
    }

    @Override
    protected DataTask createApplicationsDownloadTask(DataTaskData dataTaskData) {
        return new ApplicationArrayDownloadTask(this, dataTaskData);
    }

    @Override
    protected DataTask createAdsDownloadTask(DataTaskData dataTaskData) {
        return new AdArrayDownloadTask(this, dataTaskData);
    }

    @Override
    protected DataTask createBookInfosDownloadTask(DataTaskData info, boolean isFirstRun) {
        // isFirstRun is handed to the book task as it comes.
        return new BookInfoArrayDownloadTask(this, info, isFirstRun);
    }

    /**
     * Returns null when no "file_db" id is stored, when FileManager has no existing file for it,
     * or when reading fails with an IOException, which is only printed.
     */
    public static FileDb getFileDb() {
        SettingsManager settingsManager = (SettingsManager)AppApplication.
                getInstance().getSettingsManager();
        String fileDbId = settingsManager.get("file_db");
        if (fileDbId != null) {
            File file = FileManager.getInstance().getFile(fileDbId);
            if (file != null && file.exists()) {
                JsonParser parser = new JsonParser();
                JsonElement element = null;
                // try-with-resources closes the reader whether parsing returns or throws.
                try (FileReader reader = new FileReader(file)) {
                    element = parser.parse(reader);

                    return SingletonGson.getInstance().fromJson(element, FileDb.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }
}
