/*
 * Robolectric tests for FeedParser.parse against RSS and Atom samples served by TestData's local
 * HTTP server. They check every parsed field, the null result when no item is newer than
 * lastUpdate, and the string id carried by each kind of failure.
 */
package cz.bradetor.eprssreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;

import app.errors.ParseFailureException;
import app.models.FeedItem;
import app.util.ReaderApplication;
import cz.bradetor.eprssreader.activities.MainActivity;
import rss.parser.FeedParser;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {
    private HttpServer server;

    @Before
    public void start() throws Exception {
        // parse calls ReaderApplication for dates, so the static context has to be set before
        // every test.
        MainActivity.context = RuntimeEnvironment.getApplication();
        server = TestData.server();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static void polozka(FeedItem item, String title, String link, String guid, String date, String text, String server) {
        assertEquals(title, item.title);
        assertEquals(link, item.link);
        assertEquals(guid, item.guid);
        assertEquals(date, item.date);
        assertEquals(text, item.text);
        assertEquals(server, item.server);
    }

    @Test
    public void rssItemsWithTheirFields() throws Exception {
        ArrayList<FeedItem> items = FeedParser.parse(TestData.url(server, "/rss.xml"), 0);
        assertEquals(2, items.size());
        polozka(items.get(0), "První zpráva", "http://example.com/1", "guid-1", "Tue, 10 Jun 2003 04:00:00 GMT", "Text první zprávy", "Zprávy RSS");
        // The second RSS item has no guid and no description, so both stay empty strings.
        polozka(items.get(1), "Druhá zpráva", "http://example.com/2", "", "Wed, 11 Jun 2003 09:30:00 GMT", "", "Zprávy RSS");
    }

    @Test
    public void atomEntriesWithTheirFields() throws Exception {
        ArrayList<FeedItem> items = FeedParser.parse(TestData.url(server, "/atom.xml"), 0);
        assertEquals(2, items.size());
        polozka(items.get(0), "Atom první", "http://example.org/1", "urn:entry:1", "2003-12-13T18:30:02Z", "Shrnutí první", "Zprávy Atom");
        // Atom entries map id to guid and take their text from summary or content.
        polozka(items.get(1), "Atom druhá", "http://example.org/2", "urn:entry:2", "2003-12-14T10:00:00+0100", "Obsah druhé", "Zprávy Atom");
    }

    @Test
    public void nullWhenNoItemIsNewerElseEveryItem() throws Exception {
        String url = TestData.url(server, "/rss.xml");
        // lastUpdate equal to the newest item's time yields null because the comparison is strict;
        // at the older item's time the newer item counts as new and both items come back.
        assertNull(FeedParser.parse(url, ReaderApplication.parseDate("Wed, 11 Jun 2003 09:30:00 GMT").getTime()));
        assertEquals(2, FeedParser.parse(url, ReaderApplication.parseDate("Tue, 10 Jun 2003 04:00:00 GMT").getTime()).size());
    }

    @Test
    public void failuresGiveTheirStringIds() throws Exception {
        int volnyPort;
        // Binding port 0 and then closing the socket gives a port that is very likely free, so
        // connecting to it fails with an IOException.
        try (ServerSocket socket = new ServerSocket(0)) {
            volnyPort = socket.getLocalPort();
        }
        chyba(TestData.url(server, "/neni.xml"), R.string.chyba_stahovani);
        chyba("http://127.0.0.1:" + volnyPort + "/rss.xml", R.string.chyba_stahovani);
        // Both end with the not-a-feed id, whether the parser rejects the markup or finds no
        // channel or feed element.
        chyba(TestData.url(server, "/html"), R.string.chyba_neni_feed);
        chyba(TestData.url(server, "/spatne.xml"), R.string.chyba_neni_feed);
    }

    private static void chyba(String url, int id) {
        try {
            FeedParser.parse(url, 0);
            // Reached only if parse returns; the AssertionError from fail is not a
            // ParseFailureException, so it is not caught below.
            fail(url);
        } catch (ParseFailureException e) {
            assertEquals(url, id, e.chyba);
        }
    }
}
