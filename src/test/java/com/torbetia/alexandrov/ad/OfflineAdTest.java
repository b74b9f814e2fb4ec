/*
 * Reads a book in a fresh app process and checks the reading group's offline ads. Each ad shows on
 * returning to the reader after a full period of timer ticks. Restarting the period cancels the
 * old timer, an emptied ad list shows nothing, and a promoted install gets no group at all. Ticks
 * are run by hand, and an ad is seen as the activity the reader starts on resume.
 */
package com.torbetia.alexandrov.ad;

import android.app.Instrumentation;
import android.content.Intent;

import com.torbetia.alexandrov.app.AppRunner;
import com.torbetia.alexandrov.app.FreshProcess;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.activities.BookReadActivity;
import com.torbetia.alexandrov.library.activities.OfflineAdActivity;
import com.torbetia.alexandrov.library.ad.LibraryAdManager;
import com.torbetia.alexandrov.library.ad.OfflineAdChannel;
import com.torbetia.alexandrov.library.model.data.Ad;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: the offline channel's ads while reading, as AppApplication.initAd sets them up. */
@RunWith(RobolectricTestRunner.class)
public class OfflineAdTest {
    @Rule
    public FreshProcess m_app = new FreshProcess();

    @ClassRule
    public static final ExternalResource SERVER = AppRunner.dataServer();

    /** The reader leaves the screen and comes back to it; returns the ad then shown, if any. */
    private Ad comeBack(BookReadActivity read) throws Exception {
        // The activity's private instrumentation field is read by reflection to drive pause and
        // resume as the platform would.
        Instrumentation instrumentation = ReflectionHelpers.getField(read, "mInstrumentation");
        instrumentation.callActivityOnPause(read);
        instrumentation.callActivityOnResume(read);
        // An ad appears as a started activity carrying the ad as its "ad" parcelable extra; no
        // started activity means no ad.
        Intent intent = shadowOf(AppRunner.app()).getNextStartedActivity();
        return intent == null ? null : (Ad) intent.getExtras().getParcelable("ad");
    }

    /** The reading group's own timer task, run once per 5-minute tick instead of waiting. */
    private static Runnable tick(BookReadActivity read) throws Exception {
        // AdGroup's first anonymous class is built with its enclosing group, the manager's active
        // group, as the outer instance.
        Constructor<?> task = Class.forName(AdGroup.class.getName() + "$1").getDeclaredConstructor(AdGroup.class);
        task.setAccessible(true);
        return (Runnable) task.newInstance(LibraryAdManager.getInstance(read).getActiveGroup());
    }

    @Test
    public void servedAdsShowInTurnOnTheirPeriod() throws Exception {
        BookReadActivity read = m_app.readBook("Северный ветер");
        Runnable tick = tick(read);

        // The third expected ad repeats the first.
        String[] links = { "org.example.bedtimestories", "org.example.seapoems", "org.example.bedtimestories" };
        Intent shown = null;
        for (String link : links) {
            for (int i = 0; i < 5; ++i) {
                tick.run();
            }
            // Five ticks are one short of a period, so returning shows nothing yet; the sixth tick
            // makes the ad due.
            assertNull("the period is six ticks", comeBack(read));
            tick.run();
            Ad ad = comeBack(read);
            assertEquals("market://details?id=" + link, ad.link);
            // Only the last ad's start intent is kept; it is launched after the loop to check that
            // the manager records the ad as opened.
            shown = OfflineAdActivity.getStartIntent(read, ad);
            m_app.runner.settle();
        }
        m_app.runner.launch(shown);
        assertTrue(LibraryAdManager.getInstance(read).isAdOpened());
    }

    @Test
    public void aRestartedPeriodStopsTheOldTimerAndAnEmptiedAdListShowsNothing() throws Exception {
        BookReadActivity read = m_app.readBook("Северный ветер");
        Timer first = ReflectionHelpers.getField(LibraryAdManager.getInstance(read).getActiveGroup(), "m_timer");
        // Restarting the period must cancel the timer read just before; a cancelled
        // java.util.Timer rejects any new schedule with IllegalStateException.
        LibraryAdManager.getInstance(read).startPeriodical(false);
        assertThrows("the first timer is cancelled", IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override public void run() { }
        }, 0));

        // The ad list is read again, now empty, while the first ad is pending.
        ReflectionHelpers.<OfflineAdChannel>getStaticField(OfflineAdChannel.class, "m_instance").onAdArrayRead(new ArrayList<>());
        Runnable tick = tick(read);
        // Six ticks, a full period as the first test shows, still give no ad once the list is
        // empty.
        for (int i = 0; i < 6; ++i) {
            tick.run();
        }
        assertNull(comeBack(read));
    }

    @Test
    public void promotedInstallShowsNoAds() throws Exception {
        // The setting is made before the reader opens the book.
        LibraryApplication.getInstance().getSettingsManager().set("promoted", true);
        BookReadActivity read = m_app.readBook("Северный ветер");
        assertNull("no channel, no group", LibraryAdManager.getInstance(read).getActiveGroup());
        assertNull(comeBack(read));
    }
}
