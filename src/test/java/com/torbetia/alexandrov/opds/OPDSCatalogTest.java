/*
 * Serves a small OPDS catalog from an in-process JDK HttpServer and checks that loadFromOPDS,
 * called from a test subclass of BookInfoArrayDownloadTask, walks from the root feed to the books
 * subcatalog and maps its entries to BookInfo fields. The static block fills FEEDS, a map from
 * request path to an Atom document built by feed and entry, before the server starts. The server
 * answers 401 to any request without the expected Basic credentials, 404 to unknown paths and 200
 * with the feed otherwise. It runs for the whole class on a free loopback port recorded in s_base.
 */
package com.torbetia.alexandrov.opds;

import com.sun.net.httpserver.HttpServer;
import com.torbetia.alexandrov.app.services.DataService;
import com.torbetia.alexandrov.app.tasks.download.BookInfoArrayDownloadTask;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.download.DataTaskData;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** loadFromOPDS, the library call for subclasses, against a small catalog served with Basic authentication. */
@RunWith(RobolectricTestRunner.class)
public class OPDSCatalogTest {
    /**
     * The link type that marks a navigation feed; the root and catalog links carry it, so the
     * loader follows them.
     */
    private static final String NAV = "application/atom+xml;profile=opds-catalog;kind=navigation";
    private static final Map<String, String> FEEDS = new HashMap<>();
    private static HttpServer s_server;
    private static String s_base;

    static {
        // Root leads to Catalog, which lists fanfics before books, so the loader has to pick the
        // subcatalog by its title and not take the first link.
        FEEDS.put("/opds", feed("Root", entry("c", "Catalog", "", "<link href='/opds/catalog' type='" + NAV + "'/>")));
        FEEDS.put("/opds/catalog", feed("Catalog",
                entry("f", "fanfics", "", "<link href='/opds/catalog/fanfics' type='" + NAV + "'/>")
                + entry("b", "books", "", "<link href='/opds/catalog/books' type='" + NAV + "'/>")));
        // The first entry gives its series as a schema.org element and an acquisition link; the
        // second gives its series and number only in labelled summary lines and uses an
        // open-access link, and the test expects both forms parsed.
        FEEDS.put("/opds/catalog/books", feed("Books",
                entry("b:7", "Северный ветер", "Авторов: Анна Белова\nПервая книга.",
                        "<s:Series name='Хроники' position='2'/>"
                        + "<link rel='http://opds-spec.org/acquisition' href='/download/7/txt' type='text/plain'/>")
                + entry("b:8", "Часовщик", "Авторов: Пётр Соколов\nСерий: Повести\nNo in Series: 3\nО мастере.",
                        "<link rel='http://opds-spec.org/acquisition/open-access' href='/download/8' type='text/plain'/>")));
        // An empty fanfics feed and an empty feed at /empty, which the last assertion loads.
        FEEDS.put("/opds/catalog/fanfics", feed("Fanfics", ""));
        FEEDS.put("/empty", feed("Empty", ""));
    }

    private static String feed(String title, String entries) {
        return "<?xml version='1.0' encoding='UTF-8'?><feed xmlns='http://www.w3.org/2005/Atom' xmlns:s='http://schema.org/'>"
                + "<title>" + title + "</title>" + entries + "</feed>";
    }

    private static String entry(String id, String title, String summary, String rest) {
        return "<entry><id>" + id + "</id><title>" + title + "</title><summary>" + summary + "</summary>" + rest + "</entry>";
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // The expected header is the Base64 of the same user and password that OPDSTask passes, so
        // only requests carrying those exact credentials get content.
        final String authorization = "Basic " + Base64.getEncoder().encodeToString("reader:secret".getBytes(StandardCharsets.UTF_8));
        s_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s_server.createContext("/", exchange -> {
            final String feed = FEEDS.get(exchange.getRequestURI().getPath());
            final byte[] body = feed != null ? feed.getBytes(StandardCharsets.UTF_8) : new byte[0];
            int code = feed != null ? 200 : 404;
            // The credential check runs after the path lookup and overrides its code, so even
            // unknown paths answer 401 without credentials; the WWW-Authenticate header is the
            // challenge a client may wait for before sending them.
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"opds\"");
                code = 401;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/atom+xml;charset=utf-8");
            // A length of -1 sends no body, for 401 and 404; only a 200 writes the feed with its
            // exact length.
            exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
            if (code == 200) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        s_server.start();
        s_base = "http://127.0.0.1:" + s_server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        s_server.stop(0);
    }

    @After
    public void closeDb() {
        LibraryApplication.getInstance().getDbHelper().close();
    }

    /** A subclass of the task, as an app would write one. */
    static class OPDSTask extends BookInfoArrayDownloadTask {
        OPDSTask() {
            // The task is built on a created DataService from Robolectric.
            super(Robolectric.buildService(DataService.class).create().get(), new DataTaskData(DataTaskData.TaskType.DownloadBooks), false);
        }

        BookInfoArray load(String url) {
            // Passes the credentials the server checks for.
            return loadFromOPDS(url, "reader", "secret");
        }
    }

    @Test
    public void loadsBooksOfTheNamedSubcatalog() {
        final BookInfoArray books = new OPDSTask().load(s_base + "/opds");

        assertEquals(2, books.size());
        final BookInfo first = books.get(0);
        // The feed id "b:7" becomes "b7" with its colon dropped.
        assertEquals("b7", first.id);
        assertEquals("Северный ветер", first.title);
        assertEquals("Анна Белова", first.authors);
        assertEquals("Хроники", first.cycle);
        assertEquals(2L, (long) first.cycleNumber);
        assertEquals("Первая книга.", first.description);
        assertEquals(s_base + "/download/7/txt", first.urlText);
        // The feed has no cover link, so the cover URL is built from the book number, 7 here and 8
        // for the second entry.
        assertEquals(s_base + "/cover/7/", first.urlCover);
        final BookInfo second = books.get(1);
        assertEquals("Часовщик", second.title);
        assertEquals("Пётр Соколов", second.authors);
        assertEquals("Повести", second.cycle);
        assertEquals(3L, (long) second.cycleNumber);
        assertEquals(s_base + "/download/8", second.urlText);
        assertEquals(s_base + "/cover/8/", second.urlCover);

        // A feed with no entries yields null, not an empty array.
        assertNull(new OPDSTask().load(s_base + "/empty"));
    }
}
