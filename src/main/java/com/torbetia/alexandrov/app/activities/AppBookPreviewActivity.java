package com.torbetia.alexandrov.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torbetia.alexandrov.library.activities.BookPreviewActivity;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.model.data.BookInfo;

/**
 * Book preview screen whose override decides from the stored ad settings whether a download shows
 * an ad.
 */
public class AppBookPreviewActivity extends BookPreviewActivity {

    @Override
    protected boolean isAdOnDownload() {
        final LibrarySettingsManager librarySettingsManager = getLibrarySettingsManager();
        final AppInfo appInfo = librarySettingsManager.getObject("app_info", AppInfo.class);
        // An ad is shown when the configured percent is exactly 100 or the book's cycleNumber is
        // odd. For example, with percent 50, cycleNumber 3 gives true and cycleNumber 4 gives
        // false.
        return appInfo.adSetting.bookDownloadPercent == 100 || m_bookInfo.cycleNumber % 2 != 0;
    }

    public static Intent getStartIntent(Context context, BookInfo bookInfo) {
        // createStartIntentData packs the book into the bundle that the base preview activity
        // reads back.
        final Bundle bundle = createStartIntentData(bookInfo);
        final Intent startIntent = new Intent(context, AppBookPreviewActivity.class);
        startIntent.putExtras(bundle);
        return startIntent;
    }

}
