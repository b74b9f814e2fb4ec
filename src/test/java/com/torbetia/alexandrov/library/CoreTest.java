/*
 * Tests the library's core helpers as screens and tasks call them: setting defaults, app version
 * comparison, HTTP reads into a string or a file, EventBus delivery and the end callback of
 * AnimationSequence. setUp resets the settings singleton through reflection before each test.
 * newSettings is public so that DatabaseTest can reset it the same way. The HTTP test runs a JDK
 * HttpServer on a free loopback port. The event and animation tests drain the main Looper through
 * Robolectric's shadow so that posted work runs.
 */
package com.torbetia.alexandrov.library;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.torbetia.alexandrov.app.content.SettingsManager;
import com.torbetia.alexandrov.library.animation.AnimationSequence;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.events.*;
import com.torbetia.alexandrov.library.tasks.download.DataTaskData;
import com.torbetia.alexandrov.library.utils.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.*;

import rx.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: settings, versions, HTTP reads and events as the app's screens and tasks use them. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /** The app's settings singleton outlives Robolectric's application between tests: start anew. */
    public static LibrarySettingsManager newSettings() throws Exception {
        // m_instance is private, hence setAccessible, and static, hence the null target passed to
        // set.
        Field instance = SettingsManager.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return LibraryApplication.getInstance().getSettingsManager();
    }

    @Before
    public void setUp() throws Exception {
        newSettings();
    }

    @Test
    public void everySettingReadByCastHasADefaultOfItsType() throws Exception {
        LibrarySettingsManager settings = LibraryApplication.getInstance().getSettingsManager();
        // getFields returns only public fields, inherited ones included; every field whose name
        // starts with SETTINGS_NAME_ is taken to be a key constant and must have a non-null
        // default.
        for (Field field : LibrarySettingsManager.class.getFields()) {
            if (field.getName().startsWith("SETTINGS_NAME_")) {
                // field.get(null) reads the static constant, which is the setting's key.
                assertNotNull(field.getName(), settings.get((String) field.get(null)));
            }
        }
        assertEquals(Boolean.TRUE, settings.get(LibrarySettingsManager.SETTINGS_NAME_OPEN_LAST_BOOK));
        assertTrue(settings.get(LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_SIZE) instanceof Float);
        assertTrue(settings.get(LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_NAME) instanceof String);
        // List.of rejects null elements, so a key without a default throws here instead of failing
        // the comparison.
        assertEquals(List.of(0, 0, -1, -1), List.of(settings.get("lighting_theme"), settings.get("notified_nmb_app_new"),
                settings.get("db_version_books"), settings.get("db_version_devices")));
        // The second argument is the fallback, returned because previous_command has no value of
        // its own.
        assertEquals(3, (int) settings.get("previous_command", Integer.valueOf(3)));
        assertNull(settings.get("last_opened_book"));
    }

    @Test
    public void appVersionsCompareByNumberedParts() {
        // Strictly ascending: null sorts lowest, "1.10" sorts above "1.9" because parts compare as
        // numbers, and a letter suffix puts "1.2a" before "1.2b".
        String[] ascending = {null, "0.9", "1", "1.2a", "1.2b", "1.9", "1.10", "1.10.1", "2.0"};
        // Checking each adjacent pair in both directions makes the comparison prove its sign both
        // ways.
        for (int i = 0; i + 1 < ascending.length; ++i) {
            assertTrue(ascending[i] + " < " + ascending[i + 1], SoftUtils.compareAppVersion(ascending[i], ascending[i + 1]) < 0);
            assertTrue(SoftUtils.compareAppVersion(ascending[i + 1], ascending[i]) > 0);
        }
        // Missing trailing parts count as zero, and an empty string ranks equal to null.
        assertEquals(0, SoftUtils.compareAppVersion("1.2", "1.2.0"));
        assertEquals(0, SoftUtils.compareAppVersion("", null));
    }

    @Test
    public void httpReadsGiveTheBodyOrNull() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/info.json", exchange -> {
            // The body is windows-1251 bytes and the header names that charset, so the exact
            // string match below needs readHttp to decode with it.
            byte[] body = "{\"ok\":\"да\"}".getBytes(Charset.forName("windows-1251"));
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=windows-1251");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Port 0 let the OS pick a free port; getAddress reports the one it chose.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("{\"ok\":\"да\"}", HttpUtils.readHttp(base + "/info.json"));
            File file = File.createTempFile("http", ".json");
            // On success the file overload returns the very File it was given.
            assertSame(file, HttpUtils.readHttp(base + "/info.json", file));
            // 11 bytes is 9 ASCII characters plus two Cyrillic letters at one byte each in
            // windows-1251, so the file holds the raw bytes; a UTF-8 re-encoding would give 13.
            assertEquals(11, Files.size(file.toPath()));
            // "/missing.json" falls under no context, so the server answers 404 and both overloads
            // give null.
            assertNull(HttpUtils.readHttp(base + "/missing.json"));
            assertNull(HttpUtils.readHttp(base + "/missing.json", file));
        } finally {
            server.stop(0);
        }
        int closedPort;
        // The socket is bound to a free port and closed at once, leaving a port nothing listens
        // on; the read below must return null instead of throwing.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNull(HttpUtils.readHttp("http://127.0.0.1:" + closedPort + "/info.json"));
    }

    @Test
    public void eventsSentFromAnyThreadReachSubscribersOnTheMainThreadInOrder() throws Exception {
        List<Event> received = new ArrayList<>();
        Subscription subscription = EventBus.observeOn(new Subscriber<Event>() {
            @Override public void onCompleted() { }
            @Override public void onError(Throwable e) { }
            @Override public void onNext(Event event) {
                // Delivery must be on the main looper thread even though another thread sends.
                assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
                received.add(event);
            }
        });
        Event first = new Event(new DataTaskData(DataTaskData.TaskType.DownloadAppInfo));
        Event second = new Event(new DataTaskData(DataTaskData.TaskType.DownloadBooks));
        Thread sender = new Thread(() -> { EventBus.send(first); EventBus.send(second); });
        sender.start();
        // join makes both sends happen before idle runs the posted deliveries, which arrive first
        // then second.
        sender.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(first, second), received);

        subscription.unsubscribe();
        // After unsubscribe a send reaches no one, so the count stays at 2.
        EventBus.send(first);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());
    }

    @Test
    public void sequenceStartedAgainDuringItsPauseEndsOnce() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        int[] ends = {0};
        AnimationSequence sequence = new AnimationSequence(activity.getWindow().getDecorView(), new AnimationSequence.IAnimationListener() {
            @Override public void onAnimationStart(AnimationSequence _sequence) { }
            @Override public void onAnimationEnd(AnimationSequence _sequence) { ends[0]++; }
        });
        sequence.addPause(10);
        sequence.start();
        // A second start during the 10 ms pause must not add a second end callback.
        sequence.start();
        // The real sleep lets the pause elapse before idle runs the posted end.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ends[0]);
    }
}
