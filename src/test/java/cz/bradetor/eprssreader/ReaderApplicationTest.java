/*
 * Robolectric tests for two static helpers of ReaderApplication. The parseDate test checks that
 * RFC 822 dates with two- or four-digit years, ISO 8601 times with Z or a numeric offset, and the
 * app's own date and time text all give the same instant. It also checks that null gives null and
 * that unreadable text falls back to the current time. The stripHtml test checks tag removal,
 * whitespace handling, cutting of the input and shortening of long text.
 */
package cz.bradetor.eprssreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.TimeZone;

import app.util.ReaderApplication;
import cz.bradetor.eprssreader.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ReaderApplicationTest {

    @Before
    public void kontext() {
        // Puts the Robolectric application into MainActivity's static context before every test,
        // so any code under test that reads that field sees a live context.
        MainActivity.context = RuntimeEnvironment.getApplication();
    }

    private static long cas(String datum) {
        // Dereferences the result at once, so a null result would throw here; the null case is
        // asserted on parseDate directly further down.
        return ReaderApplication.parseDate(datum).getTime();
    }

    @Test
    public void parseDateReadsFeedAndStoredForms() {
        long utc = 1055217600000L; // 2003-06-10 04:00:00 UTC
        assertEquals(utc, cas("Tue, 10 Jun 03 04:00:00 GMT"));
        assertEquals(utc, cas("Tue, 10 Jun 2003 04:00:00 GMT"));
        TimeZone zona = TimeZone.getDefault();
        // A default zone away from UTC shows that the trailing Z is honoured rather than the time
        // being read as local. The finally block restores the zone so later tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Prague")); // zařízení mimo UTC
        try {
            assertEquals(utc, cas("2003-06-10T04:00:00Z"));
        } finally {
            TimeZone.setDefault(zona);
        }
        // 06:00 at +0200 minus the two-hour offset is 04:00 UTC, the same instant.
        assertEquals(utc, cas("2003-06-10T06:00:00+0200"));
        Date ulozene = new Date(utc);
        // A round trip: text built from the app's own date and time formats, joined by a space,
        // must parse back to the same instant.
        String text = ReaderApplication.dateFormat.format(ulozene) + " " + ReaderApplication.timeFormat.format(ulozene);
        assertEquals(utc, cas(text));
        assertNull(ReaderApplication.parseDate(null));
        // Garbage input yields roughly now, within five seconds.
        assertTrue(Math.abs(cas("nesmysl") - System.currentTimeMillis()) < 5000);
    }

    /**
     * Worked numbers: 330 copies of a three-character tag fill 990 of the 1000 characters kept, so
     * only ten letters survive. In the last case, 800 characters end up as the first 500 followed
     * by an ellipsis.
     */
    @Test
    public void stripHtmlRemovesTagsCutsAndFoldsWhiteSpace() {
        assertEquals("Ahojsvěte !", ReaderApplication.stripHtml("  <p>Ahoj\t<b>světe</b>\n\n !</p> "));
        // vstup se zkrátí na 1000 znaků dřív, než se odstraní značky
        assertEquals("abcdefghij", ReaderApplication.stripHtml("<i>".repeat(330) + "abcdefghijklmnop"));
        assertEquals("x".repeat(500) + "...", ReaderApplication.stripHtml("x".repeat(800)));
    }
}
