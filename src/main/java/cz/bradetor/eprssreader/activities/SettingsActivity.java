/*
 * Runs the settings screen, which has three switches stored in the "RSS_setings" preferences, a
 * button that adds a feed link taken from the clipboard, and a list of feed sources read from the
 * content provider. The stored theme flag is read before the layout is inflated, and turning the
 * theme switch recreates the activity so the other theme applies. The sync switch registers or
 * cancels a half-hourly alarm that broadcasts to SyncReceiver. The source list is rebuilt by
 * refreshFeeds on resume, after a feed is added, and whenever the ResultForwarder handed to the
 * list adapter reports a result to onResult.
 */
package cz.bradetor.eprssreader.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cz.bradetor.eprssreader.R;
import cz.bradetor.eprssreader.receivers.SyncReceiver;
import cz.bradetor.eprssreader.services.BackgroundJobsService;
import cz.bradetor.eprssreader.services.DatabaseService;

import app.adapters.SourceListAdapter;
import app.receiver.ResultForwarder;

/**
 * Třída zobrazující nastavení aplikace
 */
public class SettingsActivity extends AppCompatActivity implements ResultForwarder.ResultListener
{
    // Přednastavení
    public SharedPreferences preferences;
    /**
     * A single editor is created in onCreate and shared by all three switch listeners. Each change
     * is written with commit, so the value is stored before the listener goes on.
     */
    public SharedPreferences.Editor pEditor;
    public Switch switchNepectene;
    public Switch switchStyl;
    public Switch switchSync;
    public Button addRSS;
    // List pro seznam zdrojů
    public ListView list;
    /**
     * Built in onCreate with this activity as its listener, so a result it receives ends up in
     * onResult. Each new SourceListAdapter gets this same forwarder.
     */
    public ResultForwarder resultReceiver;
    // Schránka
    public ClipboardManager clipboard;
    // Adaptér pro zdroje
    public SourceListAdapter listAdapter;
    // Resolver
    public ContentResolver resolver;
    /**
     * Counts taps on the action_east menu item. The count lasts only as long as this activity
     * instance, so recreating the activity resets it.
     */
    public byte easterEggCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme has to be set before setContentView inflates the views, or the views would be
        // built with the default theme. The theme switch writes the same "svetleTema" key, and
        // recreate then brings control back here.
        preferences = getSharedPreferences("RSS_setings",MODE_PRIVATE);
        boolean svetleTema = preferences.getBoolean("svetleTema", false);
        if(svetleTema)
            setTheme(R.style.SvetleTema);
        else
            setTheme(R.style.TmaveTema);

        // The Handler is created on the thread running onCreate, which is the UI thread.
        resultReceiver = new ResultForwarder(new Handler());
        resultReceiver.listener = this;

        setContentView(R.layout.activity_setings);

        resolver = getContentResolver();
        //nastaveni Toolbaru
        Toolbar toolbar = findViewById(R.id.toolbar_settings);
        setSupportActionBar(toolbar);

        //na toolbaru necháme zobrazit tlačítko Zpět
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        //propojíme prvky XML souboru s kódem v jazyce Java
        switchNepectene = findViewById(R.id.switch_neprectene);
        switchStyl      = findViewById(R.id.switch_styl);
        switchSync      = findViewById(R.id.switch_synchronizace);
        addRSS          = findViewById(R.id.button_add_rss);
        list            = findViewById(R.id.list_zdroju);
        clipboard       = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

        // The editor is taken only after the switches are found, but it must exist before any
        // listener below can fire.
        pEditor = preferences.edit();

        //čtení hodnoty z paměti
        switchNepectene.setChecked(preferences.getBoolean("prectene", false));
        // The checked states are set before the listeners are attached, so restoring them does not
        // write preferences again or trigger recreate.
        switchStyl.setChecked(preferences.getBoolean("svetleTema", false));
        switchSync.setChecked(preferences.getBoolean("synchronizace",false));

        //obsluha událostí pro přepínač
        switchNepectene.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //zápis hodnoty do paměti
                pEditor.putBoolean("prectene",isChecked);
                // commit writes synchronously and returns only after the value is stored. The log
                // line that follows reads the value back.
                pEditor.commit();
                Log.d("Android","Nastaveni je: " + preferences.getBoolean("prectene", false));
            }
        });

        //obsluha událostí pro přepínač
        switchStyl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //zápis hodnoty do paměti
                pEditor.putBoolean("svetleTema", isChecked);
                pEditor.commit();
                Log.d("Android", "Nastaveni svetleho tematu: " + preferences.getBoolean("svetleTema", false));
                // recreate runs onCreate again. That pass reads the flag just committed, applies
                // the other theme, and restores all the switch states from preferences.
                recreate();
            }
        });

        //obsluha událostí pro přepínač synchronizace
        switchSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //zápis hodnoty do paměti
                pEditor.putBoolean("synchronizace", isChecked);
                pEditor.commit();
                if(isChecked) {
                    Log.d("Android", "Nastaveni synchronizace: " + preferences.getBoolean("synchronizace", false));

                    Intent intent = new Intent(getBaseContext(), SyncReceiver.class);
                    // Request code 0 and an explicit SyncReceiver intent match what
                    // AfterBootReceiver builds. Both places therefore refer to one PendingIntent,
                    // and the cancel branch can find it.
                    PendingIntent pState = PendingIntent.getBroadcast(getBaseContext(), 0, intent, 0);
                    AlarmManager alarm = (AlarmManager)getBaseContext().getSystemService(Context.ALARM_SERVICE);
                    // The alarm is inexact, so the system may move deliveries to batch them with
                    // other alarms. The wakeup type lets it fire while the device sleeps.
                    alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            AlarmManager.INTERVAL_HALF_HOUR,
                            AlarmManager.INTERVAL_HALF_HOUR,
                            pState);
                }else{
                    Log.d("Android","Vypínám automatickou synchronizaci.");

                    Intent intent = new Intent(getBaseContext(), SyncReceiver.class);
                    // An equal PendingIntent is rebuilt so AlarmManager can match the registered
                    // alarm. Cancelling the PendingIntent as well removes it from the system.
                    PendingIntent pState = PendingIntent.getBroadcast(getBaseContext(), 0, intent, 0);
                    AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                    alarm.cancel(pState);
                    pState.cancel();
                }
            }
        });


        //obsluha událostí pro tlačítko add RSS
        addRSS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clipData stays null unless the clipboard holds plain text or HTML whose trimmed
                // text starts with "http". A null value selects the error dialog below.
                String clipData = null;

                //Pokud ve schránce něco je
                if(clipboard.hasPrimaryClip()) {
                    //Jestli to je MIME type Text nebo html
                    if (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)||clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))
                    {
                        //nastavíme nalezený text, vymažeme prázdné znaky
                        clipData = clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim();


                        //kontrola jestli je v textu schránky odkazu (začíná na http)
                        if(clipData.length()>=4 && clipData.substring(0,4).equals("http"))
                            Log.d("Android","Obsah schránky: " + clipboard.getPrimaryClip().getItemAt(0).getText());
                        else
                            clipData = null;

                    }else
                        Log.d("Android", "Ve schránce je nepovolená MIME: " + clipboard.getPrimaryClipDescription().getMimeType(0));

                }else
                    Log.d("Android", "Ve schránce nic není " + clipboard.getPrimaryClip());

                //Pokud v clipData neco je dáme uživateli na výběr zda chce přidat odkaz ze schranky
                //jinak jen dáme informaci že není co přidat
                AlertDialog alert;
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SettingsActivity.this);
                if(clipData != null){
                    // The anonymous listener needs an effectively final variable, and clipData is
                    // reassigned above, so the link is copied here.
                    final String feedLink = clipData;

                    //titulek a zpráva okna
                    alertBuilder.setTitle(getString(R.string.add_feed));
                    alertBuilder.setMessage(getString(R.string.add_feed_confirm) + ": " + clipData);
                    //tlačítka OK a Zrušit
                    alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The link is added only if the user confirms. Cancelling just closes
                            // the dialog and nothing is stored.
                            addFeed(SettingsActivity.this, feedLink);
                        }
                    });
                    alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alert = alertBuilder.create();
                }
                else{
                    // In the error case the dialog is created first and then set up directly, so
                    // it has one neutral close button instead of builder buttons.
                    alert = alertBuilder.create();
                    alert.setTitle(R.string.error);
                    alert.setMessage(getString(R.string.invalid_feed_link));
                    alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.zavri), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
                alert.show();



            }
        });

    }

    /**
     * Inserts the link into the web sources table and then calls the provider method
     * "removeDuplicates" with the argument "weby". It then rebuilds the source list and starts a
     * background fetch for this one link. The method is static but depends on the resolver and
     * list that onCreate sets on the given activity.
     */
    public static void addFeed(SettingsActivity sA, String link) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("Link_serveru", link);
        sA.resolver.insert(DatabaseService.WEBS_URI, contentValues);
        sA.resolver.call(DatabaseService.RSS_URI, "removeDuplicates", "weby", null);
        // The list is refreshed after the duplicates call, so it shows the table as that call left
        // it.
        sA.refreshFeeds();
        // Only the new link is fetched, through the "action.GET_RSS" action, rather than all
        // feeds.
        BackgroundJobsService.startWithLink(sA.getBaseContext(), "action.GET_RSS", link);
    }//Konec metody

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        //co se stane při kliknutí na tlačítko (id tlačítka)
        if(id == android.R.id.home) {
            // finish closes this screen and returns to whichever activity is below it on the back
            // stack.
            finish();//navrat na hlavni okno
            return true;
        }
        else if(id == R.id.action_info){
            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String verzeApp = pInfo.versionName;
            int verzeCode = pInfo.versionCode;
            //pouzije třídu umožňující vytvořit vyskakovací okénko
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            //zavolá metodu která navrhne vzhled okna
            AlertDialog alert = builder.create();
            //vyplní titulek okna
            alert.setTitle(getString(R.string.app_name));
            //zobrazení ikony v okénku
            alert.setIcon(R.mipmap.ic_launcher);

            //Vypíše počet zpráv v databázi
            Cursor cursor = resolver.query(DatabaseService.RSS_URI, null, null, null, null);
            // The query has no selection, so the count covers every row behind RSS_URI. The cursor
            // is closed right after counting.
            String pocetZpravDb = getString(R.string.info_pocet_zprav) + " " + cursor.getCount();
            cursor.close();

            //Nastavení HTML do textu
            Spanned formatted = Html.fromHtml(getString(R.string.studio)+
                    "<br>"+
                    getString(R.string.licence)+
                    ": "+
                    "<a href=\"https://www.gnu.org/licenses/gpl.html\">"+
                    getString(R.string.gnu)+
                    "</a><br><br>"+
                    getString(R.string.info_verze)+" "+verzeApp+" ("+verzeCode+")"+
                    "<br><a href=\"https://code.example/feeds/app\">"+
                    getString(R.string.git)+
                    "</a><br>"+
                    pocetZpravDb);
            alert.setMessage(formatted);
            alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.zavri), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            //zobrazí sestavené okno
            alert.show();
            //Odkaz v html bude zobrazen jako odkaz
            TextView msgTxt = alert.findViewById(android.R.id.message);
            msgTxt.setMovementMethod(LinkMovementMethod.getInstance());
        }else if(id == R.id.action_east){
            easterEggCount++;
            // Because the check is greater than 5, the first five taps only count and the dialog
            // appears from the sixth tap on.
            if(easterEggCount > 5){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog alert = builder.create();
                alert.setTitle("For Guru of the universe");
                //zobrazení ikony v okénku
                alert.setIcon(R.drawable.ic_favorite);
                //nastavení zprávy okna
                alert.setMessage("Stejn\u011b jsi nejlep\u0161\u00ed.");
                alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.zavri), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                //zobrazí sestavené okno
                alert.show();
            }
        }

        // Every branch except home falls through to the superclass result, including the info and
        // counter branches.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Výkonná funkce pro vytvoření menu a jeho zobrazení
     * Umožňuje zobrazit roletu s položkami
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        //vyplňuje menu položkami z XML souboru
        getMenuInflater().inflate(R.menu.menu_setings, menu);
        return true;
    }

    @Override
    public void onResult(int resultCode, Bundle data) {
        // Both the result code and the bundle are ignored. Any forwarded result simply reloads the
        // source list.
        refreshFeeds();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first start this runs right after onCreate. It also runs each time the screen returns
        // to the front, so changes made while it was away appear.
        refreshFeeds();
    }

    /**
     * Builds a new adapter on every call instead of swapping the cursor. Any exception while
     * creating or attaching it is only logged, and the previous adapter stays in place.
     * Once the new adapter is attached, the previous cursor is closed; on an exception, the new one.
     */
    public final void refreshFeeds() {
        // All source rows are queried with no selection or sort order. Once attached, the new
        // adapter owns this cursor.
        Cursor cursor = resolver.query(DatabaseService.WEBS_URI, null, null, null, null);
        SourceListAdapter predchozi = listAdapter;
        try
        {
            listAdapter = new SourceListAdapter(getBaseContext(), cursor, resultReceiver);
            list.setAdapter(listAdapter);
            if (predchozi != null) predchozi.changeCursor(null); // zavře předchozí kurzor
        }
        catch (Exception e) {
            cursor.close();
            Log.d("Android", "Je\u0161t\u011b nen\u00ed vtvo\u0159ena datab\u00e1ze");
        }
    }
}
