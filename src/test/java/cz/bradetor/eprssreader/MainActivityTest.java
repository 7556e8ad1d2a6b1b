/*
 * Robolectric tests that start MainActivity over three seeded messages and check the list order,
 * tap and long-press behaviour of rows, bold unread titles, the light theme, and each menu item.
 * Rows are read only after the main looper has been idled, so the list has laid out its children.
 * sloupec reads a column back from the provider to see what a gesture changed.
 */
package cz.bradetor.eprssreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cz.bradetor.eprssreader.activities.MainActivity;
import cz.bradetor.eprssreader.activities.SettingsActivity;
import cz.bradetor.eprssreader.services.DatabaseService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ContentResolver resolver;

    @Before
    public void zpravy() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        TestData.novaFronta();
        // The favourite is the oldest message, so its place at the top shows favourites outrank
        // time, while the other two follow newest first.
        TestData.zprava(resolver, "http://a/rss", "Stará oblíbená", "http://a/1", 100, "f");
        TestData.zprava(resolver, "http://a/rss", "Nejnovější", "http://a/2", 300, "");
        TestData.zprava(resolver, "http://a/rss", "Prostřední", "http://a/3", 200, null);
    }

    private void nastav(String klic) {
        RuntimeEnvironment.getApplication().getSharedPreferences("RSS_setings", Context.MODE_PRIVATE)
                .edit().putBoolean(klic, true).commit();
    }

    private MainActivity spust() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View radek(MainActivity activity, int pozice) {
        // Idling the main looper for 100 ms lets layout and posted work run, so getChildAt returns
        // laid-out rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((ListView) activity.findViewById(R.id.list_zprav)).getChildAt(pozice);
    }

    private static boolean tucne(View radek) {
        Typeface pismo = ((TextView) radek.findViewById(R.id.t_nadpis)).getTypeface();
        // A TextView with no typeface set returns null, which counts as not bold.
        return pismo != null && pismo.getStyle() == Typeface.BOLD;
    }

    private static String nadpis(View radek) {
        return ((TextView) radek.findViewById(R.id.t_nadpis)).getText().toString();
    }

    private int sloupec(String sloupec, String link) {
        try (Cursor c = resolver.query(DatabaseService.RSS_URI, new String[]{sloupec}, "Link=?", new String[]{link}, null)) {
            c.moveToFirst();
            // Maps null to -1, "f" to 1 and anything else to its integer, so a favourite Autor and
            // a read Prectene both read as 1.
            return c.isNull(0) ? -1 : c.getString(0).equals("f") ? 1 : c.getInt(0);
        }
    }

    @Test
    public void startListsFavouritesThenNewestUnderToolbar() {
        MainActivity activity = spust();
        assertNotNull(activity.getSupportActionBar());
        assertEquals(3, ((ListView) activity.findViewById(R.id.list_zprav)).getAdapter().getCount());
        assertEquals("Stará oblíbená", nadpis(radek(activity, 0)));
        assertEquals("Nejnovější", nadpis(radek(activity, 1)));
        assertEquals("Prostřední", nadpis(radek(activity, 2)));
        assertEquals(MainActivity.context, activity.getApplicationContext());
        // seznam sestavený znovu po synchronizaci zavře kurzor předchozího
        Cursor stary = activity.listAdapter.getCursor();
        activity.onResult(1, null);
        assertTrue(stary.isClosed());
    }

    @Test
    public void tapMarksReadAndOpensLink() {
        MainActivity activity = spust();
        // Tapping row 1 marks that message read and starts an ACTION_VIEW intent for its link.
        radek(activity, 1).performClick();
        assertEquals(1, sloupec("Prectene", "http://a/2"));
        Intent otevreno = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, otevreno.getAction());
        assertEquals("http://a/2", otevreno.getDataString());
    }

    @Test
    public void longPressTogglesFavouriteSkipsNextTapAndRebuilds() {
        MainActivity activity = spust();
        View radek = radek(activity, 2);
        // A long press makes the message a favourite, and the tap that follows does nothing: no
        // activity starts and the message stays unread.
        radek.performLongClick();
        assertEquals(1, sloupec("Autor", "http://a/3"));
        radek.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, sloupec("Prectene", "http://a/3"));
        // konec animace pošle kód 3 a seznam se sestaví znovu
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the rebuild the new favourite leads the list with its mezera view in colorAccent,
        // and a second long press clears the favourite.
        assertEquals("Prostřední", nadpis(radek(activity, 0)));
        assertEquals(activity.getResources().getColor(R.color.colorAccent),
                ((ColorDrawable) radek(activity, 0).findViewById(R.id.mezera).getBackground()).getColor());
        radek(activity, 0).performLongClick();
        assertEquals(0, sloupec("Autor", "http://a/3"));
    }

    @Test
    public void unreadTitlesBoldWhenSettingOn() {
        nastav("prectene");
        MainActivity activity = spust();
        // With prectene set, the tapped row 0 is read and shown in normal weight after the
        // rebuild, while unread row 1 stays bold.
        radek(activity, 0).performClick();
        activity.refreshMessages();
        assertFalse(tucne(radek(activity, 0)));
        assertTrue(tucne(radek(activity, 1)));
    }

    @Test
    public void lightThemeGivesLightRows() {
        nastav("svetleTema");
        MainActivity activity = spust();
        TypedValue svetle = new TypedValue();
        // isLightTheme resolving to non-zero shows the light theme was applied before inflation;
        // the long press then gives the row the light background colour.
        assertTrue(activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, svetle, true) && svetle.data != 0);
        View radek = radek(activity, 0);
        radek.performLongClick();
        assertEquals(activity.getResources().getColor(R.color.color_back_svetle), ((ColorDrawable) radek.getBackground()).getColor());
    }

    @Test
    public void menuSyncsMarksAllReadRemovesAllAndOpensSettings() {
        MainActivity activity = spust();
        shadowOf(activity).clickMenuItem(R.id.action_sync);
        // The sync item enqueues background work, checked through TestData.naplanovano.
        assertTrue(TestData.naplanovano(activity));
        shadowOf(activity).clickMenuItem(R.id.action_precteno);
        assertEquals(1, sloupec("Prectene", "http://a/3"));
        android.content.ContentValues web = new android.content.ContentValues();
        web.put("Link_serveru", "http://a/rss");
        // A feed row inserted before removeAll is still there afterwards, while the message list
        // is empty.
        resolver.insert(DatabaseService.WEBS_URI, web);
        shadowOf(activity).clickMenuItem(R.id.action_smazat);
        assertEquals(0, ((ListView) activity.findViewById(R.id.list_zprav)).getAdapter().getCount());
        assertEquals(1, resolver.query(DatabaseService.WEBS_URI, null, null, null, null).getCount());
        shadowOf(activity).clickMenuItem(R.id.action_nastaveni);
        // The settings item starts SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
