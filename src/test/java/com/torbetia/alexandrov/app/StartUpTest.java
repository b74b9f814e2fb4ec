/*
 * Robolectric tests of the start from the launcher: the served app info and wallpaper are stored,
 * MainActivity is started with the library command, a newer served version shows an update notice
 * once, and no network shows a warning first. serveAppInfo copies the served folder into a
 * temporary folder, rewrites its app_info.json, points DataServer.PROPERTY_ROOT at the copy and
 * restarts the server on port 8089. The @After method clears that property and restarts the server
 * on the default folder, so later tests get the unchanged data. Each test gets a new process
 * through FreshProcess.
 */
package com.torbetia.alexandrov.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.torbetia.alexandrov.app.activities.LibraryActivity;
import com.torbetia.alexandrov.app.activities.MainActivity;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.LibraryDefines;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.AdminActivity;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.fragments.admin.UpdateAppFragment;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.data.AppInfo;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import server.DataServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the start-up sequence from the launcher to the menu router. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    /**
     * Holds the rewritten copy of the served folder. JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();
    @Rule
    public FreshProcess m_app = new FreshProcess();

    @ClassRule
    public static final ExternalResource SERVER = AppRunner.dataServer();

    @Test
    public void startStoresAppInfoAndWallpaperAndRoutesToLibrary() throws Exception {
        m_app.runner.launch();
        MainActivity main = m_app.runner.nextUntil(MainActivity.class);
        // 0 is the default if the intent has no command extra, so the check also catches a missing
        // extra.
        assertEquals(LibraryDefines.COMMAND_LIBRARY, main.getIntent().getIntExtra("command", 0));
        LibrarySettingsManager settings = LibraryApplication.getInstance().getSettingsManager();
        // 1.0.0 is the appVersion in the unchanged served app_info.json.
        assertEquals("1.0.0", settings.getObject("app_info", AppInfo.class).appUpdate.version);
        // wallpaper_file holds a name that FileManager resolves to a file, and that file must
        // exist.
        assertTrue(FileManager.getInstance().getFile((String) settings.get("wallpaper_file")).exists());
        assertNotNull(m_app.runner.nextUntil(LibraryActivity.class));
    }

    /** Serves a copy of the served folder whose app info has what the regex finds replaced. */
    private void serveAppInfo(String regex, String replacement) throws Exception {
        File root = m_temp.newFolder();
        FileUtils.copyDirectory(new File(DataServer.DEFAULT_ROOT), root);
        File appInfo = new File(root, "app_info.json");
        // The regex is applied to the whole JSON text. If nothing matches, the file is written
        // back unchanged.
        FileUtils.write(appInfo, FileUtils.readFileToString(appInfo, "UTF-8").replaceAll(regex, replacement), "UTF-8");
        // The property must be set before start, so that the restarted server serves the copy.
        System.setProperty(DataServer.PROPERTY_ROOT, root.getPath());
        DataServer.start(8089);
    }

    @After
    public void serveTheServedFolder() throws Exception {
        // Only tests that called serveAppInfo have set the property.
        if (System.getProperty(DataServer.PROPERTY_ROOT) != null) {
            System.clearProperty(DataServer.PROPERTY_ROOT);
            DataServer.start(8089);
        }
    }

    @Test
    public void adSettingsWithoutTheirKeysKeepTheDefaults() throws Exception {
        // Replaces the adSetting object, up to its first closing brace, with an empty one. The
        // expected defaults are then an empty provider and 50 percent.
        serveAppInfo("\"adSetting\": \\{[^}]*\\}", "\"adSetting\": {}");
        m_app.runner.launch();
        assertNotNull(m_app.runner.nextUntil(MainActivity.class));
        AppInfo.AdInfo ads = LibraryApplication.getInstance().getSettingsManager().getObject("app_info", AppInfo.class).adSetting;
        assertEquals("", ads.provider);
        assertEquals(50, ads.bookDownloadPercent);
    }

    @Test
    public void newerAppVersionShowsUpdateNoticeOnce() throws Exception {
        // A served version above 1.0.0 triggers the update notice.
        serveAppInfo("\"appVersion\": \"1.0.0\"", "\"appVersion\": \"1.1.0\"");
        AdminActivity admin = (AdminActivity) m_app.runner.launch();
        Fragment notice = admin.getSupportFragmentManager().findFragmentById(R.id.rl_fragment);
        assertTrue(notice instanceof UpdateAppFragment);
        assertTrue(((TextView) notice.getView().findViewById(R.id.tv_notice_text)).getText().toString().contains("1.1.0"));
        // Nothing is started while the notice is shown.
        assertNull("the start waits", shadowOf(AppRunner.app()).peekNextStartedActivity());
        notice.getView().findViewById(R.id.btn_notice_negative).performClick();
        m_app.runner.settle();
        assertNotNull(m_app.runner.nextUntil(MainActivity.class));

        // The second launch has no notice fragment, so the notice is shown only once.
        admin = (AdminActivity) m_app.runner.launch();
        assertNull(admin.getSupportFragmentManager().findFragmentById(R.id.rl_fragment));
        assertNotNull(m_app.runner.nextUntil(MainActivity.class));
    }

    @Test
    public void noticeReadyWhileTheStartIsInTheBackgroundShowsOnReturn() throws Exception {
        serveAppInfo("\"appVersion\": \"1.0.0\"", "\"appVersion\": \"1.1.0\"");
        // setup starts the launcher activity without running on, so its lifecycle can be driven by
        // hand.
        ActivityController<? extends Activity> controller = m_app.runner.setup(
                AppRunner.app().getPackageManager().getLaunchIntentForPackage(AppRunner.app().getPackageName()));
        // The screen goes to the background before settle lets the app info arrive.
        controller.pause().saveInstanceState(new Bundle()).stop();
        m_app.runner.settle();
        // The notice that became ready in the background shows once the screen returns to the
        // front.
        controller.restart().resume();
        m_app.runner.settle();
        Fragment notice = ((AdminActivity) controller.get()).getSupportFragmentManager().findFragmentById(R.id.rl_fragment);
        assertTrue(notice instanceof UpdateAppFragment);
    }

    @Test
    public void noNetworkShowsConnectionWarning() throws Exception {
        // A null active network means no connection.
        shadowOf((ConnectivityManager) AppRunner.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        m_app.runner.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(AppRunner.app().getString(R.string.warning_internet_connection), shadowOf(dialog).getMessage().toString());
        // The start waits until the warning is dismissed.
        assertNull(shadowOf(AppRunner.app()).peekNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        m_app.runner.settle();
        assertNotNull(m_app.runner.nextUntil(MainActivity.class));
    }
}
