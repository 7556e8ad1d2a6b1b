/*
 * Shows the stored messages in a list that is rebuilt from the content provider on every resume,
 * after each menu action that changes data, and on every result delivered to onResult. onCreate
 * picks the theme from shared preferences before inflating the layout. It then wires a
 * ResultForwarder to this activity on the main looper and keeps the resolver and list view that
 * refreshMessages uses. The background service and each row adapter report back through that same
 * forwarder, so their work ends in a fresh list.
 */
package cz.bradetor.eprssreader.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cz.bradetor.eprssreader.R;
import cz.bradetor.eprssreader.services.BackgroundJobsService;
import cz.bradetor.eprssreader.services.DatabaseService;

import app.adapters.RssMessageAdapter;
import app.receiver.ResultForwarder;

/**
 * Hlavní okno se seznamem zpráv
 */
public class MainActivity extends AppCompatActivity implements ResultForwarder.ResultListener
{
    // Kontext aplikace, z něj ReaderApplication čte formáty data a času
    public static Context context;

    public SharedPreferences preferences;
    // List pro seznam zpráv
    public ListView list;
    /**
     * Handed both to BackgroundJobsService and to every adapter, so results from syncing and from
     * row animations all arrive in onResult on the main thread.
     */
    public ResultForwarder resultReceiver;
    // Adaptér pro zprávy
    public RssMessageAdapter listAdapter;
    // Resolver
    public ContentResolver resolver;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Reassigned on every creation so static helpers can reach the application context;
        // BackgroundJobsServiceTest shows the service sets it as well when no activity runs.
        context = getApplicationContext();

        // Téma se volí před setContentView, stejně jako v SettingsActivity
        preferences = getSharedPreferences("RSS_setings", MODE_PRIVATE);
        if(preferences.getBoolean("svetleTema", false))
            setTheme(R.style.SvetleTema);
        else
            setTheme(R.style.TmaveTema);

        // Výsledky synchronizace (kód 1) a konce animací (kód 3) běží v hlavním vlákně
        resultReceiver = new ResultForwarder(new Handler(Looper.getMainLooper()));
        resultReceiver.listener = this;

        setContentView(R.layout.activity_main);

        resolver = getContentResolver();
        //nastaveni Toolbaru
        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        list = findViewById(R.id.list_zprav);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        //vyplňuje menu položkami z XML souboru
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if(id == R.id.action_sync) {
            // Každý stažený zdroj pošle kód 1 a seznam se znovu sestaví
            BackgroundJobsService.startWithSender(this, "action.GET_ALL_RSS", resultReceiver);
            return true;
        } else if(id == R.id.action_precteno) {
            // The provider changes the rows, but the list only shows the change once
            // refreshMessages builds a new adapter over a new cursor.
            resolver.call(DatabaseService.RSS_URI, "oznacitVseJakoPrectene", null, null);
            refreshMessages();
            return true;
        } else if(id == R.id.action_smazat) {
            // removeAll empties the message table only; MainActivityTest checks that feed rows
            // survive it.
            resolver.call(DatabaseService.RSS_URI, "removeAll", null, null);
            refreshMessages();
            return true;
        } else if(id == R.id.action_nastaveni) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResult(int resultCode, Bundle data) {
        // Any result code triggers the same rebuild and data is not read, so sync results and
        // animation ends are handled alike.
        Log.d("Android", "Výsledek " + resultCode + ", obnovuji seznam zpráv");
        refreshMessages();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here picks up changes made while another screen, such as settings, was in
        // front.
        refreshMessages();
    }

    /**
     * Seznam zpráv v pořadí poskytovatele: oblíbené, pak nejnovější
     */
    public final void refreshMessages() {
        // With no selection or sort order, the provider's default order applies.
        Cursor cursor = resolver.query(DatabaseService.RSS_URI, null, null, null, null);
        // The previous adapter is set aside and released only after the list has switched to the
        // new one, so the list never holds a closed cursor; on the first call it is null and
        // nothing is released.
        RssMessageAdapter predchozi = listAdapter;
        listAdapter = new RssMessageAdapter(this, cursor, resultReceiver);
        list.setAdapter(listAdapter);
        if (predchozi != null) predchozi.changeCursor(null); // zavře předchozí kurzor
    }
}
