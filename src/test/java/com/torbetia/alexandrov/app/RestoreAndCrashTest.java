/*
 * Robolectric tests of two start-up paths: restoring data that an earlier app copied into a shared
 * folder, and showing the last stored crash report. The FreshProcess rule gives each test a new
 * application and runner. The restore test also calls its after() and before() midway to end one
 * application and start another over the same storage. installRestoreApp makes the package named
 * by restore_package_name appear installed and grants external storage reading. The crash test
 * stores a report through LocalReportSenderFactory's sender, then starts a subclass of
 * LastCrashActivity that records when the screen would move on.
 */
package com.torbetia.alexandrov.app;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.torbetia.alexandrov.app.activities.MainActivity;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.AdminActivity;
import com.torbetia.alexandrov.library.activities.BookshelfActivity;
import com.torbetia.alexandrov.library.activities.LastCrashActivity;
import com.torbetia.alexandrov.library.analytics.acra.LocalReportSenderFactory;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.fragments.admin.CopyAppDataFragment;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.tasks.AppDataCopyTask;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.apache.commons.io.FileUtils;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: app data restore at start-up, and the last crash report. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RestoreAndCrashTest {
    @Rule
    public FreshProcess m_app = new FreshProcess();

    @ClassRule
    public static final ExternalResource SERVER = AppRunner.dataServer();

    /**
     * Looked up on every call rather than kept, because the restore test replaces the application
     * midway with after() and before().
     */
    private static LibrarySettingsManager settings() {
        return LibraryApplication.getInstance().getSettingsManager();
    }

    /** The app of restore_package_name is installed and its shared folder readable. */
    private static void installRestoreApp() {
        Application app = AppRunner.app();
        PackageInfo info = new PackageInfo();
        // The package name comes from the app's own string resource, so it matches the one the
        // restore looks for.
        info.packageName = app.getString(R.string.restore_package_name);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void restoreFromPreparedFolderBringsBookAndSettingsIn() throws Exception {
        // The previous app: a book read, the bookshelf to start on, all saved as on a move.
        Application app = AppRunner.app();
        String packageName = app.getString(R.string.restore_package_name);
        m_app.readBook("Северный ветер");
        settings().set(LibrarySettingsManager.SETTINGS_NAME_START_BOOKSHELF, true);
        settings().set(LibrarySettingsManager.SETTINGS_NAME_OPEN_LAST_BOOK, false);
        // The copy task, given true, saves this app's book, files and settings into the shared
        // folder for packageName. The end callback requires an empty error string.
        new AppDataCopyTask(packageName, true, new AppDataCopyTask.IAppDataCopyListener() {
            @Override public void onAppDataCopyBegin(int length) { }
            @Override public void onAppDataCopied(int copied) { }
            @Override public void onAppDataCopyEnd(String error) { assertEquals("", error); }
            // Settings are passed through unchanged.
            @Override public Object migrateSetting(String key, Object value) { return value; }
        }).execute();
        m_app.runner.settle();
        File folder = FileManager.getInstance().getSharedFile(packageName);
        // The names are listed now, because the folder is used up by the restore.
        String[] saved = folder.list();

        // This app, new.
        m_app.after();
        // After after() ends the first application, its database, files and settings are wiped, so
        // the new app has nothing of its own.
        app.deleteDatabase(LibraryApplication.getInstance().getDbHelper().getDbFileName());
        FileUtils.cleanDirectory(app.getFilesDir());
        settings().getSharedPreferences().edit().clear().commit();
        m_app.before();
        installRestoreApp();

        m_app.runner.launch();
        // The restored start-bookshelf setting makes the launch land on the bookshelf, which shows
        // the restored book.
        BookshelfActivity bookshelf = m_app.runner.nextUntil(BookshelfActivity.class);
        assertNotNull(FreshProcess.find(bookshelf.getWindow().getDecorView(), "Северный ветер"));
        for (String name : saved) {
            // Every saved file except those ending in .sav must now exist among the app's files.
            assertTrue(name, name.endsWith(".sav") || FileManager.getInstance().getFile(name).exists());
        }
        // app_data_copied is set, so the restore is not offered again.
        assertTrue((Boolean) settings().get("app_data_copied"));
        assertFalse("the folder is used up", folder.exists());
    }

    @Test
    public void noRestoreFolderShowsCopyDialog() throws Exception {
        // The restore app is installed but no folder is written. The launch stops on AdminActivity
        // and shows the copy dialog.
        installRestoreApp();
        AdminActivity admin = (AdminActivity) m_app.runner.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(admin.getString(R.string.copy_app_data_title), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        dialog.findViewById(R.id.btn_positive).performClick();
        m_app.runner.settle();
        CopyAppDataFragment notice = (CopyAppDataFragment) admin.getSupportFragmentManager().findFragmentById(R.id.rl_fragment);
        // Declining in the CopyAppDataFragment notice lets the start go on to MainActivity.
        notice.getView().findViewById(R.id.btn_notice_negative).performClick();
        m_app.runner.settle();
        assertNotNull(m_app.runner.nextUntil(MainActivity.class));
        assertTrue("not asked again", (Boolean) settings().get("app_data_copied"));
    }

    /** Stands for an app that would register LocalReportSenderFactory and start here. */
    public static class CrashActivity extends LastCrashActivity {
        /**
         * Set only by the proceed override, so the test can see whether the screen moved on.
         */
        boolean m_proceeded = false;

        @Override
        protected void proceed() {
            m_proceeded = true;
        }
    }

    @Test
    public void lastCrashShowsStoredReportThenClearsIt() throws Exception {
        Application app = AppRunner.app();
        CrashReportData report = new CrashReportData();
        report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: at page 12");
        // The sender stores the report for the next start. The second argument to create is null
        // here.
        new LocalReportSenderFactory().create(app, null).send(app, report);

        CrashActivity shown = Robolectric.setupActivity(CrashActivity.class);
        assertTrue(((TextView) shown.findViewById(R.id.tv_crash_info)).getText().toString().contains("at page 12"));
        assertFalse(shown.m_proceeded);
        // The stored report is already cleared once the screen shows it.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString(LastCrashActivity.SETTINGS_NAME_LAST_CRASH, null));
        shown.findViewById(R.id.btn_go).performClick();
        assertTrue(shown.m_proceeded);

        // With no stored report left, a new screen proceeds at once without waiting for btn_go.
        assertTrue("no report: straight on", Robolectric.setupActivity(CrashActivity.class).m_proceeded);
    }
}
