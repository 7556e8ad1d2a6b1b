/*
 * Shows each feed source as a row with its link, last update time, error text and name, plus a
 * delete button. Delete removes the source from WEBS_URI and its messages from RSS_URI, both
 * matched on the link. It then sends code 1 through the handler and shows a snackbar. The
 * snackbar's undo action re-inserts the link, starts the background job with action.GET_RSS for
 * it, and sends code 1 again. newView must run before bindView, because it sets the parent and
 * resolver fields that the bind code and both listeners use.
 */
package app.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import app.receiver.ResultForwarder;
import cz.bradetor.eprssreader.R;
import cz.bradetor.eprssreader.services.BackgroundJobsService;
import cz.bradetor.eprssreader.services.DatabaseService;

/**
 * Adaptér pro připojení kolekce dat do prvků View
 */

public class SourceListAdapter extends CursorAdapter {

    public ResultForwarder handler; //handler pro odeslání zprávy o změnách
    /**
     * Link of the most recent deletion. The delete listener sets it, and the undo action reads it
     * when tapped, so undo restores only the last deleted source.
     */
    public String odkazServeru;
    /**
     * Rebuilt on every bindView. The delete button shows whichever instance was created last;
     * every instance carries the same undo action reading the shared fields.
     */
    public Snackbar snackbar; //snackbar s možností vrátit smazaný zdroj
    public ContentResolver resolver;
    /**
     * Kept from newView as the anchor view for the snackbar.
     */
    public ViewGroup parent;

    public SourceListAdapter(Context context, Cursor cursor, ResultForwarder handler) {
        super(context, cursor, 0);
        this.handler = handler;
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
    this.parent = parent;
    this.resolver = context.getContentResolver();
        return LayoutInflater.from(context).inflate(R.layout.layout_settins_feed, parent, false);
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {
        // Captured because the cursor is shared across rows; the delete listener moves it back to
        // this row before reading the link.
        final int pozice = cursor.getPosition();
        TextView textZdroj = view.findViewById(R.id.text_zdroj);
        TextView textDatum = view.findViewById(R.id.text_datum);
        TextView textChyba = view.findViewById(R.id.text_chyba);
        TextView textNazev = view.findViewById(R.id.text_nazev);
        ImageButton tlacitkoZdroj = view.findViewById(R.id.tlacitko_odstran_zdroj);

        textZdroj.setText(cursor.getString(
                cursor.getColumnIndex("Link_serveru")));
        textDatum.setText(cursor.getString(
                cursor.getColumnIndex("Cas_aktualizace")));
        textChyba.setText(cursor.getString(
                cursor.getColumnIndex("Chyba")));
        textNazev.setText(cursor.getString(
                cursor.getColumnIndex("Nazev_serveru")));

        snackbar = Snackbar.make(parent, R.string.rss_smazan, Snackbar.LENGTH_LONG);
        // 6000 ms replaces the default LENGTH_LONG duration given to make.
        snackbar.setDuration(6000);

        View.OnClickListener oklik = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //obnovení smazaného zdroje
                Log.d("Android", "Stisknuto zpět");
                // Only the link column is re-inserted; the job started next receives the same
                // link.
                ContentValues adresa = new ContentValues();
                adresa.put("Link_serveru", odkazServeru);
                resolver.insert(DatabaseService.WEBS_URI, adresa);
                BackgroundJobsService.startWithLink(context, "action.GET_RSS", odkazServeru);
                handler.send(1, null);
            }
        };

        // nastavení akce „zpět“ na snackbaru
        snackbar.setAction(R.string.zpet, oklik);

        tlacitkoZdroj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cursor.moveToPosition(pozice);
                Log.d("Android", "Stisknuto tlačítko odstraň položky: " + pozice);
                odkazServeru = cursor.getString(cursor.getColumnIndex("Link_serveru"));
                // Deletes the source and then its messages. The link is quoted by sqlEscapeString
                // so quotes inside a URL stay inside the where literal; String.valueOf turns a
                // null link into the text "null".
                resolver.delete(DatabaseService.WEBS_URI,
                        "Link_serveru=" + DatabaseUtils.sqlEscapeString(String.valueOf(
                                cursor.getString(cursor.getColumnIndex("Link_serveru")))),
                        null);
                resolver.delete(DatabaseService.RSS_URI,
                        "Link_serveru=" + DatabaseUtils.sqlEscapeString(String.valueOf(
                                cursor.getString(cursor.getColumnIndex("Link_serveru")))),
                        null);
                // Code 1 is sent before the snackbar appears, so it goes out whether or not the
                // user later taps undo.
                handler.send(1, null);
                snackbar.show();
            }
        });
    }
}
