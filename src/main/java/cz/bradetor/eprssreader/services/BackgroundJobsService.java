package cz.bradetor.eprssreader.services;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.core.app.JobIntentService;

import app.errors.ParseFailureException;
import app.jobs.BackgroundJobRunner;
import app.models.FeedItem;
import app.receiver.ResultForwarder;
import app.util.ReaderApplication;
import cz.bradetor.eprssreader.activities.MainActivity;
import rss.parser.FeedParser;

import cz.bradetor.eprssreader.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Processes the queued actions: GET_RSS syncs one feed, GET_ALL_RSS every feed in weby, REMOVE_OLD
 * trims old messages. The matching weby row is updated with the result whether the sync succeeds
 * or fails.
 */
public class BackgroundJobsService extends JobIntentService {
    // loguje a zapisuje provádění synchronizace do databáze
    public ContentResolver contentResolver; // CR pro práci s databází

    public Calendar aktualni_cas; // obsahuje datum aktualizace db

    @Override
    public final void onHandleWork(Intent intent) {

        ResultReceiver objSender = intent.getParcelableExtra("sender"); // receiver aktuálně synchronizovaného feedu

        if ("action.REMOVE_OLD".equals(intent.getAction())) { // odstranění starých zpráv
            contentResolver.call(DatabaseService.RSS_URI, "removeOld", null, null);
            return;
        }
        if ("action.GET_ALL_RSS".equals(intent.getAction())) { // každý zdroj se stahuje ve vlastním vlákně
            Cursor weby = contentResolver.query(DatabaseService.WEBS_URI, null, null, null, null);
            while (weby.moveToNext()) {
                Intent feed = new Intent("action.GET_RSS").putExtra("sender", objSender)
                        .putExtra("link", weby.getString(weby.getColumnIndex("Link_serveru")));
                new Thread(new BackgroundJobRunner(this, feed)).start();
            }
            weby.close();
            return;
        }
        String url_feedu = intent.getStringExtra("link"); // link aktuálně synchronizovaného feedu

        // One ContentValues serves both the per-message inserts and the final weby update. It is
        // cleared after each insert, so only weby columns remain for the update.
        ContentValues novinka = new ContentValues(); // hodnoty pro zápis do databáze

        aktualni_cas = Calendar.getInstance();

        try {
            // Returns 0 when the feed has never been updated. The parser then treats every item as
            // new.
            long timestamp_stahnuti = getLastUpdate(url_feedu);
            ArrayList<FeedItem> polozky_feedu;

            polozky_feedu = FeedParser.parse(url_feedu, timestamp_stahnuti);

            // A null result means nothing new was found. Only the update time is stored, and any
            // previous error is cleared.
            if (polozky_feedu == null) { // nejsou ke stažení nové položky, uloží se alespoň datum aktualizace
                novinka.put("Cas_aktualizace", ReaderApplication.dateFormat.format(aktualni_cas.getTime()) + " " + ReaderApplication.timeFormat.format(aktualni_cas.getTime()));
                novinka.putNull("Chyba");
            } else { // pokud existují nové zprávy, pokusí se je uložit do databáze

                for (FeedItem item : polozky_feedu) { // smyčka procesu ukládání do databáze

                    // zpráva se uloží jen tehdy, pokud v db ještě není zpráva se stejným odkazem a GUID
                    Cursor message_exists = contentResolver.query(DatabaseService.RSS_URI, null, "Link = ? AND Guid = ?", new String[]{item.link, item.guid}, null);
                    // An item counts as a duplicate only when both Link and Guid match an existing
                    // row. Duplicates are skipped.
                    if (message_exists.getCount() == 0) { // zpráva v db není - vkládám novou zprávu

                        novinka.put("Nazev_zpravy", item.title);
                        novinka.put("Text_zpravy", item.text);
                        novinka.put("Cas_zverejneni", ReaderApplication.dateFormat.format(ReaderApplication.parseDate(item.date))
                                + " " + ReaderApplication.timeFormat.format(ReaderApplication.parseDate(item.date)));

                        // uložení času zveřejnění jako integer
                        novinka.put("Cas_zverejneni_int", (int) (ReaderApplication.parseDate(item.date).getTime() / 10000));

                        novinka.put("Link", item.link);
                        novinka.put("Nazev_serveru", item.server);
                        novinka.put("Prectene", 0); // záznam je od začátku nepřečtený

                        novinka.put("Link_serveru", url_feedu);
                        novinka.put("Cas_zapisu", aktualni_cas.getTime().toString());
                        novinka.put("Guid", item.guid);

                        // uložení do databáze
                        contentResolver.insert(DatabaseService.RSS_URI, novinka);
                        // reset ContentValue pro další použití
                        novinka.clear();
                    }
                    message_exists.close();
                }

                // The server name is taken from the first item. An empty list throws here, and the
                // generic catch records a write error.
                novinka.put("Nazev_serveru", polozky_feedu.get(0).server);

                // uložení počtu zpráv v webové schránce
                novinka.put("Pocet_zprav", polozky_feedu.size());

                novinka.put("Cas_aktualizace", ReaderApplication.dateFormat.format(aktualni_cas.getTime()) + " " + ReaderApplication.timeFormat.format(aktualni_cas.getTime()));
                novinka.putNull("Chyba"); // ve sloupci chyby dojde k vyprázdnění
            }
        } catch (ParseFailureException e) { // došlo k chybě při parsrování zprávy na vstupu
            // e.chyba is used as a string resource id for the stored error text.
            novinka.put("Chyba", this.getBaseContext().getString(e.chyba));
        } catch (Exception e) {
            Log.d("Android: ", "Chyba při zápisu do databáze");
            e.printStackTrace();
            novinka.clear(); // sloupce rozepsané zprávy do tabulky weby nepatří
            novinka.put("Chyba", this.getApplicationContext().getString(R.string.chyba_zapis_do_db));
        } finally {
            // záznam schránky se aktualizuje u všech výsledků aktualizace (úspěšné, neúspěšné)
            contentResolver.update(DatabaseService.WEBS_URI, novinka, "Link_serveru=?", new String[]{String.valueOf(url_feedu)});

            // kontroluji, zda sender objekt neobsahuje null, pokud správné, je odeslán
            if (objSender != null) {
                Bundle bundle = new Bundle();
                bundle.putString("Link_serveru", url_feedu);
                // A null Chyba tells the receiver that the sync succeeded.
                bundle.putString("Chyba", novinka.getAsString("Chyba"));

                objSender.send(1, bundle);
            }
        }
    }

    // poslední aktualizace - získání data ze záznamu stahované webové schránky v db
    public final long getLastUpdate(String url_webu) {
        Cursor aktualni_schranka;

        // čte z databáze údaje o dané web. schránce a data
        // poslední aktualizace jako Datum (v případě, že by čas ještě nebyl z nějakého důvodu udán, vrátí 0)

        aktualni_schranka = contentResolver.query(DatabaseService.WEBS_URI, null, "Link_serveru=?", new String[]{url_webu}, null);

        // Assumes a weby row already exists for this link.
        aktualni_schranka.moveToFirst();
        String time = aktualni_schranka.getString(aktualni_schranka.getColumnIndex("Cas_aktualizace"));
        aktualni_schranka.close();

        if (time != null) {
            // The stored text has the form "date time", as written by onHandleWork. parseDate must
            // accept that format.
            return ReaderApplication.parseDate(time).getTime();
        } else return 0; // čas aktualizace zatím nebyl uložen
    }

    @Override
    public void onCreate() { // inicializace - odkazy, zápis do log
        super.onCreate();
        Log.d("Android", "On create jobIntentService.");
        contentResolver = getContentResolver();
        // po restartu běží synchronizace i bez MainActivity; ReaderApplication z kontextu čte formáty data
        MainActivity.context = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("Android", "All work complete");
    }

    /**
     * All three starters use job id 2002. JobIntentService requires one consistent id per service
     * class.
     */
    public static void startAction(Context context, String action) {
        Intent intent = new Intent(context, BackgroundJobsService.class);
        intent.setAction(action);
        enqueueWork(context, BackgroundJobsService.class, 2002, intent);
    }

    public static void startWithSender(Context context, String action, ResultForwarder objSender) {
        Intent intent = new Intent(context, BackgroundJobsService.class);
        intent.setAction(action);
        intent.putExtra("sender", objSender);
        enqueueWork(context, BackgroundJobsService.class, 2002, intent);
    }

    public static void startWithLink(Context context, String action, String link) {
        Intent intent = new Intent(context, BackgroundJobsService.class);
        intent.setAction(action);
        intent.putExtra("link", link);
        enqueueWork(context, BackgroundJobsService.class, 2002, intent);
    }

    /**
     * Runs the work synchronously on the caller's thread, bypassing the job queue.
     */
    public static void deliverIntent(BackgroundJobsService service, Intent intent) {
        service.onHandleWork(intent);
    }
}
