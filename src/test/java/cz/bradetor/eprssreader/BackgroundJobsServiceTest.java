/*
 * Robolectric tests that call BackgroundJobsService.onHandleWork directly against feeds served by
 * a local HTTP server from TestData, then inspect the provider tables. Each test gets a new server
 * and a call to TestData.novaFronta before it runs, and the server is stopped afterwards. The
 * tests cover storing one feed's messages and feed row, error texts in Chyba, syncing all feeds
 * with one result per feed, the receivers that enqueue work, trimming read messages, and the
 * alarms set after boot.
 */
package cz.bradetor.eprssreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;


import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.receiver.ResultForwarder;
import cz.bradetor.eprssreader.activities.MainActivity;
import cz.bradetor.eprssreader.receivers.AfterBootReceiver;
import cz.bradetor.eprssreader.receivers.RemoveOldReceiver;
import cz.bradetor.eprssreader.receivers.SyncReceiver;
import cz.bradetor.eprssreader.services.BackgroundJobsService;
import cz.bradetor.eprssreader.services.DatabaseService;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsServiceTest {
    private Context app;
    private ContentResolver resolver;
    private HttpServer server;

    @Before
    public void priprava() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        server = TestData.server();
        TestData.novaFronta();
    }

    @After
    public void konec() {
        server.stop(0);
    }

    private String web(String cesta) {
        // Registers the served URL as a feed row, passing 0 as the third argument, and returns the
        // same URL for use in intents and queries.
        TestData.web(resolver, TestData.url(server, cesta), 0);
        return TestData.url(server, cesta);
    }

    private BackgroundJobsService sluzba() {
        // setupService runs the service's onCreate, which the sync-receiver test relies on to set
        // MainActivity.context.
        return Robolectric.setupService(BackgroundJobsService.class);
    }

    /**
     * The cursor is left on the first row matching a one-argument selection such as Guid=?, ready
     * for hodnota.
     */
    private Cursor radek(Uri uri, String vyber, String hodnota) {
        Cursor c = resolver.query(uri, null, vyber, new String[]{hodnota}, null);
        c.moveToFirst();
        return c;
    }

    private String hodnota(Cursor c, String sloupec) {
        return c.getString(c.getColumnIndex(sloupec));
    }

    private int zpravy() {
        return resolver.query(DatabaseService.RSS_URI, null, null, null, null).getCount();
    }

    private void cekejNaZpravy(int pocet) throws InterruptedException {
        // Polls every 50 ms up to 200 times, about ten seconds, because in the receiver test the
        // messages arrive after onHandleWork returns; the final assert reports the real count if
        // they never do.
        for (int i = 0; i < 200 && zpravy() < pocet; i++) Thread.sleep(50);
        assertEquals(pocet, zpravy());
    }

    @Test
    public void getRssStoresMessagesOnceAndFillsFeedRow() {
        String url = web("/rss.xml");
        // An error is first written into every feed row, so the null Chyba asserted below shows
        // that a successful download clears it.
        ContentValues staraChyba = new ContentValues();
        staraChyba.put("Chyba", "stará chyba");
        resolver.update(DatabaseService.WEBS_URI, staraChyba, null, null);
        BackgroundJobsService sluzba = sluzba();
        sluzba.onHandleWork(new Intent("action.GET_RSS").putExtra("link", url));

        Cursor zprava = radek(DatabaseService.RSS_URI, "Guid=?", "guid-1");
        assertEquals("První zpráva", hodnota(zprava, "Nazev_zpravy"));
        assertEquals("http://example.com/1", hodnota(zprava, "Link"));
        assertEquals("Zprávy RSS", hodnota(zprava, "Nazev_serveru"));
        assertEquals("Text první zprávy", hodnota(zprava, "Text_zpravy"));
        // The integer publication time is stored as the millisecond timestamp divided by 10000.
        assertEquals(1055217600000L / 10000, zprava.getLong(zprava.getColumnIndex("Cas_zverejneni_int")));
        assertEquals(url, hodnota(zprava, "Link_serveru"));
        Cursor zdroj = radek(DatabaseService.WEBS_URI, "Link_serveru=?", url);
        assertEquals("Zprávy RSS", hodnota(zdroj, "Nazev_serveru"));
        assertEquals("2", hodnota(zdroj, "Pocet_zprav"));
        assertNotNull(hodnota(zdroj, "Cas_aktualizace"));
        assertNull(hodnota(zdroj, "Chyba"));

        // With Cas_aktualizace cleared, a second run over the same feed must still leave two
        // messages, showing each message is stored only once.
        ContentValues nikdy = new ContentValues();
        nikdy.putNull("Cas_aktualizace");
        resolver.update(DatabaseService.WEBS_URI, nikdy, null, null);
        sluzba.onHandleWork(new Intent("action.GET_RSS").putExtra("link", url));
        assertEquals(2, zpravy());
    }

    @Test
    public void failuresLeaveTheirErrorTextInChyba() {
        String chybi = web("/chybi.xml");
        sluzba().onHandleWork(new Intent("action.GET_RSS").putExtra("link", chybi));
        // A failed download leaves the download error text in Chyba of that feed's row.
        assertEquals(app.getString(R.string.chyba_stahovani), hodnota(radek(DatabaseService.WEBS_URI, "Link_serveru=?", chybi), "Chyba"));

        String url = web("/rss.xml");
        ((DatabaseService) resolver.acquireContentProviderClient(DatabaseService.RSS_URI).getLocalContentProvider())
                .database.execSQL("DROP TABLE rss");
        // The rss table has just been dropped through the provider's database field, so storing
        // fails and the database-write error text is recorded instead.
        sluzba().onHandleWork(new Intent("action.GET_RSS").putExtra("link", url));
        assertEquals(app.getString(R.string.chyba_zapis_do_db), hodnota(radek(DatabaseService.WEBS_URI, "Link_serveru=?", url), "Chyba"));
    }

    @Test
    public void getAllRssSyncsEveryFeedAndReportsEachToSender() throws Exception {
        web("/rss.xml");
        web("/atom.xml");
        List<Integer> kody = Collections.synchronizedList(new ArrayList<>());
        // The latch expects one callback per registered feed; the list is synchronized because
        // callbacks may come from worker threads.
        CountDownLatch hotovo = new CountDownLatch(2);
        ResultForwarder sender = new ResultForwarder(null);
        sender.listener = (kod, data) -> {
            kody.add(kod);
            hotovo.countDown();
        };
        sluzba().onHandleWork(new Intent("action.GET_ALL_RSS").putExtra("sender", sender));
        assertTrue(hotovo.await(20, TimeUnit.SECONDS));
        // Both feeds report code 1, and each contributes two messages.
        assertEquals(List.of(1, 1), kody);
        assertEquals(4, zpravy());
    }

    @Test
    public void syncReceiverEnqueuesAndItsActionSyncsWithoutMainActivity() throws Exception {
        // The receiver only enqueues work, checked through TestData.naplanovano; the queued action
        // is then run by hand.
        new SyncReceiver().onReceive(app, new Intent());
        assertTrue(TestData.naplanovano(app));
        // Clearing the static context and finding it set again after setupService shows that
        // creating the service is enough, with no activity started.
        MainActivity.context = null;
        BackgroundJobsService sluzba = sluzba();
        assertNotNull(MainActivity.context);
        web("/rss.xml");
        sluzba.onHandleWork(new Intent("action.GET_ALL_RSS"));
        cekejNaZpravy(2);
    }

    @Test
    public void removeOldReceiverEnqueuesAndItsActionTrimsReadMessages() {
        new RemoveOldReceiver().onReceive(app, new Intent());
        assertTrue(TestData.naplanovano(app));
        TestData.web(resolver, "http://a/rss", 1);
        // Three read messages, timed 1 to 3, under a feed registered with 1; REMOVE_OLD removes
        // one of them.
        for (int i = 1; i <= 3; i++) TestData.zprava(resolver, "http://a/rss", "a" + i, "http://a/" + i, i, null);
        resolver.call(DatabaseService.RSS_URI, "oznacitVseJakoPrectene", null, null);
        sluzba().onHandleWork(new Intent("action.REMOVE_OLD"));
        assertEquals(2, zpravy());
    }

    @Test
    public void afterBootSetsDailyAlarmAndSyncOnlyWhenOn() {
        ShadowAlarmManager alarmy = shadowOf(app.getSystemService(AlarmManager.class));
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // With sync off, the first boot schedules only the daily alarm aimed at RemoveOldReceiver.
        new AfterBootReceiver().onReceive(app, boot);
        assertEquals(1, alarmy.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm denni = alarmy.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_DAY, denni.interval);
        assertEquals(RemoveOldReceiver.class.getName(), shadowOf(denni.operation).getSavedIntent().getComponent().getClassName());

        // With synchronizace on, a second boot adds a half-hourly alarm for SyncReceiver; a total
        // of two means the daily alarm was not added twice.
        app.getSharedPreferences("RSS_setings", Context.MODE_PRIVATE).edit().putBoolean("synchronizace", true).commit();
        new AfterBootReceiver().onReceive(app, boot);
        assertEquals(2, alarmy.getScheduledAlarms().size());
        boolean sync = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmy.getScheduledAlarms()) {
            sync |= alarm.interval == AlarmManager.INTERVAL_HALF_HOUR
                    && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(SyncReceiver.class.getName());
        }
        assertTrue(sync);
    }
}
