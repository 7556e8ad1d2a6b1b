package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.receiver.ResultForwarder;
import cz.bradetor.eprssreader.R;
import cz.bradetor.eprssreader.services.DatabaseService;

/**
 * Adaptér pro převod kolekce Cursor se zprávami na kolekci View
 */

public class RssMessageAdapter extends CursorAdapter {

    /**
     * Target that receives the change messages; the animation end listener sends code 3 through it
     * once a row has finished moving.
     */
    public ResultForwarder handler; //handler pro odeslání zprávy o změnách
    public Context context;
    public Boolean boldUnread;
    /**
     * listHeight starts at 800 and is overwritten with the parent height each time a row view is
     * inflated, so the downward slide covers the visible list.
     */
    public int listHeight = 800, backgroundColor;
    /**
     * Set by a long press and cleared by the next click, so the click that follows a long press
     * does nothing and the one after it works normally.
     */
    public Boolean suppressClick; //po provedení dlouhého stisknutí se potlačí klasické stisknutí na položku seznamu

    public RssMessageAdapter(Context context, Cursor cursor, ResultForwarder handler) {
        super(context, cursor, 0);
        SharedPreferences nastaveni = context.getSharedPreferences("RSS_setings", Context.MODE_PRIVATE);
        this.boldUnread = nastaveni.getBoolean("prectene",false);
        this.suppressClick = false;
        this.handler = handler;
        Boolean svetleTema = nastaveni.getBoolean("svetleTema", false);
        backgroundColor = svetleTema ? context.getResources().getColor(R.color.color_back_svetle) : context.getResources().getColor(R.color.color_back_tmave);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The listeners start activities and call the content resolver through this context, so it
        // is taken from the parent of the latest inflated row.
        this.context = parent.getContext();
        listHeight = parent.getHeight();
        return LayoutInflater.from(context).inflate(R.layout.layout_rss_message, parent, false);
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {
        // The adapter reuses one cursor, so the position is captured here and restored in each
        // listener before any column is read.
        final int position = cursor.getPosition();

        // Pointery na jednotlivé části layoutu
        TextView tNadpis = view.findViewById(R.id.t_nadpis);
        TextView tText = view.findViewById(R.id.t_text_zpravy);
        TextView tDatum = view.findViewById(R.id.t_datum);
        TextView tServer = view.findViewById(R.id.t_server);
        TextView mezera = view.findViewById(R.id.mezera);

        // Získání dat z databáze na základě sloupce
        tNadpis.setText(Html.fromHtml(cursor.getString(
                cursor.getColumnIndex("Nazev_zpravy"))));
        tText.setText(Html.fromHtml(cursor.getString(
                cursor.getColumnIndex("Text_zpravy"))));
        tDatum.setText(cursor.getString(
                cursor.getColumnIndex("Cas_zverejneni")));
        tServer.setText(cursor.getString(
                cursor.getColumnIndex("Nazev_serveru")));
        // Read state is checked only when the "prectene" setting is on; otherwise the typeface a
        // recycled view already has is kept.
        if (boldUnread) {
            int precteno = cursor.getInt(cursor.getColumnIndex("Prectene"));
            if (precteno == 1) tNadpis.setTypeface(null, Typeface.NORMAL);
            else tNadpis.setTypeface(null, Typeface.BOLD);
        }

        try {
            // intern() lets the == comparison with the literal "f" work. A null Autor throws in
            // intern() and is handled as not favourite.
            String oblibene = cursor.getString(cursor.getColumnIndex("Autor")).intern();
            if (oblibene == "f") {
                mezera.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
            }else{
                mezera.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (Exception ignored) {
            mezera.setBackgroundColor(Color.TRANSPARENT);
        }

        // procedura na nastavení listeneru na stisknutí jedné položky v seznamu
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!suppressClick){ //pokud není proveden dlouhý klik, tak se provede běžný klik na položku
                    // By the time of the click the shared cursor may point at another row, so it
                    // is moved back before _id and Link are read.
                    cursor.moveToPosition(position); //nastavení kurzoru na pozici položky
                    // The message is marked as read before the link opens, using the _id of this
                    // row.
                    RssMessageAdapter.this.context.getContentResolver().call(
                        DatabaseService.RSS_URI,
                        "oznacitJakoPrectene",
                        cursor.getString(cursor.getColumnIndex("_id")),
                        null);
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            cursor.getString(cursor.getColumnIndex(
                                    "Link"))));
                    RssMessageAdapter.this.context.startActivity(browser);
                }
                // Always clearing here makes the suppression last for exactly one click.
                suppressClick=false;
            }
        });

        //procedura na nastavení listeneru na dlouhé stisknutí položky v seznamu
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Set first, so the click that comes after this long press is skipped even if the
                // code below throws.
                suppressClick=true; //po provedení dlouhého kliku se již nevolá klasické kliknutí na položku seznamu
                cursor.moveToPosition(position); //nastavení kurzoru na pozici položky
                Log.d("Android","dlouhý klik");
                try {
                    String oblibene = cursor.getString(cursor.getColumnIndex("Autor")).intern();
                    if (oblibene == "f") {
                        // Mode 2 slides the row down because it is being removed from favourites;
                        // mode 1 slides it upward because it is being added.
                        animateRow(RssMessageAdapter.this, 2, v);
                        RssMessageAdapter.this.context.getContentResolver().call(
                                DatabaseService.RSS_URI,
                                "unsetAsFavorite",
                                cursor.getString(cursor.getColumnIndex("_id")),
                                null);
                    } else {
                        animateRow(RssMessageAdapter.this, 1, v);
                        RssMessageAdapter.this.context.getContentResolver().call(
                                DatabaseService.RSS_URI,
                                "setAsFavorite",
                                cursor.getString(cursor.getColumnIndex("_id")),
                                null);
                    }
                } catch (Exception ignored){
                    // A null Autor counts as not favourite, so the row is marked as favourite.
                    animateRow(RssMessageAdapter.this, 1, v);
                    RssMessageAdapter.this.context.getContentResolver().call(
                            DatabaseService.RSS_URI,
                            "setAsFavorite",
                            cursor.getString(cursor.getColumnIndex("_id")),
                            null);
                }
                // Returning false lets the normal click run as well; suppressClick is what stops
                // its action.
                return false; // i když false, po provedení dlouhého kliku se již neprovádí odpovídající běžný klik
            }
        });
    }

    /**
     * mod 1 slides the row up past the top of the list, mod 2 slides it down by the list height,
     * and any other value leaves it in place. Only mod 1 puts the row height into the Bundle under
     * "posun".
     */
    public static void animateRow(final RssMessageAdapter adapter, int mod, final View view) {
        TranslateAnimation tAnimace; //tAnimace musí být mimo switch, jinak by bylo „new TranslateAnimation“ možné pouze v jednom z případů
        final Bundle data = new Bundle();
        switch (mod) {
            case 1: //označení jako oblíbená: posun položky nahoru
                data.putInt("posun", view.getHeight()); //výška posunuté položky
                // The distance is the row's y plus its height, so the row moves fully off the top.
                // Example: y 300 and height 120 give a shift of 420 upward.
                tAnimace = new TranslateAnimation(0, 0, 0, -(view.getY() + view.getHeight()));
                break;
            case 2: //zrušení označení jako oblíbená: posun položky dolů o výšku seznamu
                ViewCompat.setElevation(view, 10);
                tAnimace = new TranslateAnimation(0, 0, 0, adapter.listHeight);
                break;
            default: //bez posunu
                tAnimace = new TranslateAnimation(0, 0, 0, 0);
                break;
        }
        // Gives the moving row an opaque background in the theme colour.
        view.setBackgroundColor(adapter.backgroundColor);

        tAnimace.setDuration(500);
        // When the 500 ms animation ends, code 3 and the Bundle are sent to the adapter's handler.
        tAnimace.setAnimationListener(new AnimationEndListener(adapter,data));
        view.startAnimation(tAnimace);
    }
}
