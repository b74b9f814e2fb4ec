/*
 * Sets up the application object that the shared library base class calls into for app-specific
 * pieces. The @ReportsCrashes settings configure ACRA to ask the user in a dialog before sending a
 * crash report with the listed fields, and MultiDex is installed while the base context is
 * attached. initAd rebuilds the ad channels from the "app_info" object kept in settings. It picks
 * one rewarded channel by provider and then adds an offline channel for book reading. The
 * remaining overrides hand out the settings manager, a database helper, start intents for the
 * main, preview and data-service screens, and the wallpaper to load.
 */
package com.torbetia.alexandrov.app;

import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.torbetia.alexandrov.app.activities.AppBookPreviewActivity;
import com.torbetia.alexandrov.app.activities.MainActivity;
import com.torbetia.alexandrov.app.activities.modifier.SidePanelTitlebarWallpaperModifier;
import com.torbetia.alexandrov.app.ad.OfflineAdChannel;
import com.torbetia.alexandrov.app.content.SettingsManager;
import com.torbetia.alexandrov.app.db.AppDbHelper;
import com.torbetia.alexandrov.app.services.DataService;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.LibraryDefines;
import com.torbetia.alexandrov.library.activities.BaseActivity;
import com.torbetia.alexandrov.library.activities.SidePanelTitlebarWallpaperActivity;
import com.torbetia.alexandrov.library.ad.AppodealRewardedAdChannel;
import com.torbetia.alexandrov.library.ad.GoogleRewardedAdChannel;
import com.torbetia.alexandrov.library.ad.LibraryAdManager;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.DbHelper;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        mailTo = "crash.dump@mail.example, work.log@mail.example",
        mode = ReportingInteractionMode.DIALOG,
        customReportContent = {
                ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL,
                ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT
        },
        resDialogTitle = R.string.app_name,
        resDialogText = R.string.dialog_crash_text,
        resDialogOkToast = R.string.dialog_crash_ok_toast
)
public class AppApplication extends LibraryApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        // ACRA.init reads the @ReportsCrashes annotation on this class. It runs after
        // super.onCreate so the base application is set up before crash reporting starts.
        ACRA.init(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in the secondary dex
        // files can load when later startup code needs them.
        MultiDex.install(this);
    }

    @Override
    public void initAd() {
        final LibraryAdManager adManager = LibraryAdManager.getInstance(this);
        // Clearing first lets initAd run again without adding a second copy of each channel.
        adManager.clear();
        final AppInfo appInfo = SettingsManager.getInstance(this).getObject("app_info", AppInfo.class);
        // With no stored "app_info", provider stays "default", which the switch below sends to the
        // Appodeal branch. This means the admob branch only runs when appInfo is non-null.
        String provider = "default";
        if (appInfo != null) {
            provider = appInfo.adSetting.provider;
        }
        String menuAdType = null;
        if (appInfo != null) {
            menuAdType = appInfo.adSetting.menuAdType;
        }
        switch (provider) {
            case "admob":
                String interstitialId = appInfo.adSetting.admobInterstitialId;
                // A null or empty id from the remote settings falls back to the unit id built into
                // the resources. The rewarded id below is handled the same way.
                if (TextUtils.isEmpty(interstitialId)) {
                    interstitialId = getString(R.string.ad_unit_id_interstitial);
                }
                String rewardedId = appInfo.adSetting.admobRewardedId;
                if (TextUtils.isEmpty(rewardedId)) {
                    rewardedId = getString(R.string.ad_unit_id_rewarded);
                }
                // Both rewarded channels get the same four two-element arrays. Their meaning is
                // defined by AdManager.addChannel; keep the two providers in step when
                // changing one.
                adManager.addChannel(
                        new GoogleRewardedAdChannel(
                                rewardedId
                        ),
                        new int[]{ 0, 0 },
                        new int[]{ Integer.MAX_VALUE, Integer.MAX_VALUE },
                        new int[]{ 0, 0 },
                        new int[]{ LibraryDefines.AD_GROUP_ID_MENU, LibraryDefines.AD_GROUP_ID_BOOK_READ }
                );
                break;
            // "appodeal" and any unrecognised provider both use the Appodeal key from resources.
            // No id from the remote settings is read on this path.
            case "appodeal":
            default:
                adManager.addChannel(
                        new AppodealRewardedAdChannel(
                                getString(R.string.appodeal_ad_key)
                        ),
                        new int[]{ 0, 0 },
                        new int[]{ Integer.MAX_VALUE, Integer.MAX_VALUE },
                        new int[]{ 0, 0 },
                        new int[]{ LibraryDefines.AD_GROUP_ID_MENU, LibraryDefines.AD_GROUP_ID_BOOK_READ }
                );
                break;
        }
        // The offline channel is added after the provider channel whatever the provider is, and
        // only for the book-reading ad group.
        adManager.addChannel(
                new OfflineAdChannel(this),
                new int[]{ LibraryDefines.OFFLINE_AD_PERIOD_TICKS },
                new int[]{ LibraryDefines.OFFLINE_AD_PERIOD_TICKS },
                new int[]{ Integer.MAX_VALUE },
                new int[]{ LibraryDefines.AD_GROUP_ID_BOOK_READ }
        );
    }

    @Override
    public String getAppPackageName() {
        return getPackageName();
    }

    @Override
    public String getAppVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public int getSidePanelHeaderWallpaper() {
        return R.drawable.side_panel_header;
    }

    @Override
    public int getSidePanelLogo() {
        return 0;
    }

    @Override
    public void startCommandActivity(BaseActivity baseActivity, int command) {
        // COMMAND_PREVIOUS means "no explicit command". The last used command is restored, and if
        // none was stored it falls back to the bookshelf when the start-on-bookshelf setting is
        // on and to the library otherwise.
        if (command == LibraryDefines.COMMAND_PREVIOUS) {
            final SettingsManager settingsManager = SettingsManager.getInstance(this);
            // The stored start-bookshelf value is cast to Boolean and unboxed to choose the
            // fallback. For example, true with no "previous_command" stored gives
            // COMMAND_BOOKSHELF.
            final int defaultAction = ((Boolean) settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_START_BOOKSHELF)) ? LibraryDefines.COMMAND_BOOKSHELF : LibraryDefines.COMMAND_LIBRARY;
            command = settingsManager.get("previous_command", defaultAction);
        }
        // The resolved command goes to MainActivity, which opens the matching screen.
        baseActivity.startActivity(MainActivity.getStartIntent(baseActivity, command));
    }

    @Override
    public Intent getBookPreviewActivityStartIntent(BookInfo bookInfo, int bookCount) {
        return AppBookPreviewActivity.getStartIntent(this, bookInfo);
    }

    @Override
    public Intent getDataServiceStartIntent() {
        return new Intent(this, DataService.class);
    }

    @Override
    public DbHelper getDbHelper() {
        // Each call builds a new AppDbHelper rather than reusing one.
        return new AppDbHelper(this);
    }

    @Override
    public LibrarySettingsManager getSettingsManager() {
        return SettingsManager.getInstance(this);
    }

    @Override
    public RequestCreator loadWallpaper() {
        final SettingsManager settingsManager = (SettingsManager) getSettingsManager();
        // A stored "wallpaper_file" name is resolved through FileManager. Without one, the bundled
        // wallpaper drawable is used.
        final String wallpaperFileName = settingsManager.get("wallpaper_file");
        if (wallpaperFileName != null) {
            final File wallpaperFile = FileManager.getInstance().getFile(wallpaperFileName);
            // Only a Picasso request is returned, so the caller chooses the target view and any
            // transforms.
            return Picasso.with(this).load(wallpaperFile);
        } else {
            return Picasso.with(this).load(R.drawable.wallpaper);
        }
    }

    @Override
    public SidePanelTitlebarWallpaperActivity.SidePanelTitlebarWallpaperModifier getSidePanelTitlebarWallpaperModifier(SidePanelTitlebarWallpaperActivity activity) {
        return new SidePanelTitlebarWallpaperModifier(activity);
    }
}
