/*
 * Robolectric tests drive SettingsActivity through its real content provider (the DatabaseService
 * URIs), the shared preferences, the alarm manager, the clipboard, dialogs, the snackbar and the
 * job scheduler. Each test first seeds feed or message rows or preferences, then builds the
 * activity with setup(), then clicks views or menu items. It then checks stored rows and
 * preferences, list rows, dialog text or queued work. Helpers insert feed rows, count rows, and
 * advance the main looper before the list is read, so work posted by the activity has run.
 */
package cz.bradetor.eprssreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cz.bradetor.eprssreader.activities.SettingsActivity;
import cz.bradetor.eprssreader.receivers.SyncReceiver;
import cz.bradetor.eprssreader.services.BackgroundJobsService;
import cz.bradetor.eprssreader.services.DatabaseService;

/**
 * The runner provides the Android framework inside the JVM. Provider data, dialogs and scheduled
 * jobs belong to one test's application only.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Context app;
    private ContentResolver resolver;
    private SharedPreferences preferences;

    @Before
    public void priprava() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // The tests read and write this preference file directly, so its name, spelled as it
        // stands, must be the one the activity uses.
        preferences = app.getSharedPreferences("RSS_setings", Context.MODE_PRIVATE);
        // Forgets JobIntentService's cached enqueuer. Work the activity enqueues then reaches this
        // test's JobScheduler, which naplanovano inspects.
        TestData.novaFronta();
    }

    /**
     * setup() runs create, start, resume and the first layout, so views and the options menu exist
     * when it returns.
     */
    private ActivityController<SettingsActivity> spust() {
        return Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    /**
     * Inserts one feed row. Name, update time and error may be null, as several tests pass.
     */
    private void zdroj(String link, String nazev, String cas, String chyba) {
        ContentValues web = new ContentValues();
        web.put("Link_serveru", link);
        web.put("Nazev_serveru", nazev);
        web.put("Cas_aktualizace", cas);
        web.put("Chyba", chyba);
        resolver.insert(DatabaseService.WEBS_URI, web);
    }

    /**
     * Counts every row at the URI, with no selection.
     */
    private int pocet(android.net.Uri uri) {
        return resolver.query(uri, null, null, null, null).getCount();
    }

    private static ListView seznam(SettingsActivity activity) {
        // Advances the paused main looper by 100 ms, so work the activity posted up to that time
        // has run before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity.findViewById(R.id.list_zdroju);
    }

    private static String zprava(Dialog dialog) {
        // Reads the body text that AlertDialog puts in the platform message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void switchesShowSavedStateAndSyncSetsOrCancelsAlarm() {
        // commit() writes synchronously, so the stored values are on disk before onCreate reads
        // them.
        preferences.edit().putBoolean("prectene", true).putBoolean("synchronizace", true).commit();
        SettingsActivity activity = spust().get();
        Switch neprectene = activity.findViewById(R.id.switch_neprectene);
        Switch sync = activity.findViewById(R.id.switch_synchronizace);
        assertTrue(neprectene.isChecked());
        assertTrue(sync.isChecked());
        // With nothing stored under the theme key, the theme switch starts off.
        assertFalse(((Switch) activity.findViewById(R.id.switch_styl)).isChecked());

        neprectene.performClick();
        // The default passed here is true, so the assertion passes only if the click actually
        // wrote false.
        assertFalse(preferences.getBoolean("prectene", true));

        // The shadow records every alarm set and cancelled on the application's AlarmManager.
        ShadowAlarmManager alarmy = shadowOf(app.getSystemService(AlarmManager.class));
        // Sync starts on, so the first click turns it off and leaves no alarm.
        sync.performClick();
        assertFalse(preferences.getBoolean("synchronizace", true));
        assertTrue(alarmy.getScheduledAlarms().isEmpty());
        // Turning sync back on must schedule a repeating half-hour alarm whose PendingIntent
        // targets SyncReceiver.
        sync.performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = alarmy.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.interval);
        assertEquals(SyncReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // A third click cancels that alarm again.
        sync.performClick();
        assertTrue(alarmy.getScheduledAlarms().isEmpty());
    }

    @Test
    public void lightThemeSwitchRecreatesWithLightTheme() {
        // The controller is kept because recreation swaps the activity instance it holds, which is
        // how the new one is reached.
        ActivityController<SettingsActivity> controller = spust();
        SettingsActivity puvodni = controller.get();
        ((Switch) puvodni.findViewById(R.id.switch_styl)).performClick();
        // Runs the recreation that the switch click triggered.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity nova = controller.get();
        assertNotEquals(puvodni, nova);
        TypedValue svetle = new TypedValue();
        // The isLightTheme attribute resolving with non-zero data shows that the recreated
        // activity uses a light theme.
        assertTrue(nova.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, svetle, true));
        assertTrue(svetle.data != 0);
        assertTrue(((Switch) nova.findViewById(R.id.switch_styl)).isChecked());
    }

    @Test
    public void addFeedFromClipboardInsertsOnceAndFetches() {
        // The same link already exists, so confirming must not add a second row; the count stays
        // at one.
        zdroj("http://127.0.0.1/rss.xml", null, null, null);
        // The clipboard text has spaces around it, and the dialog shows the link without them.
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "  http://127.0.0.1/rss.xml "));
        SettingsActivity activity = spust().get();
        activity.findViewById(R.id.button_add_rss).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(zprava(dialog).endsWith(": http://127.0.0.1/rss.xml"));
        // Confirming keeps a single feed row, shows one list row and queues a fetch for
        // BackgroundJobsService.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, pocet(DatabaseService.WEBS_URI));
        assertEquals(1, seznam(activity).getAdapter().getCount());
        assertTrue(TestData.naplanovano(app));
    }

    @Test
    public void noLinkOnClipboardGivesErrorDialog() {
        // A text with an ftp scheme is not accepted as a feed link.
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "ftp://nic"));
        SettingsActivity activity = spust().get();
        activity.findViewById(R.id.button_add_rss).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.invalid_feed_link), zprava(dialog));
        // The title is read from AppCompat's alertTitle view; nothing reaches the provider.
        assertEquals(activity.getString(R.string.error), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(0, pocet(DatabaseService.WEBS_URI));
    }

    @Test
    public void feedListShowsLinkNameTimeAndError() {
        // Every stored column appears unchanged in its own view of the first list row.
        zdroj("http://a/rss", "Server A", "1.1.2020 10:00", "Chyba A");
        ActivityController<SettingsActivity> controller = spust();
        View radek = seznam(controller.get()).getChildAt(0);
        assertEquals("http://a/rss", ((TextView) radek.findViewById(R.id.text_zdroj)).getText().toString());
        assertEquals("Server A", ((TextView) radek.findViewById(R.id.text_nazev)).getText().toString());
        assertEquals("1.1.2020 10:00", ((TextView) radek.findViewById(R.id.text_datum)).getText().toString());
        assertEquals("Chyba A", ((TextView) radek.findViewById(R.id.text_chyba)).getText().toString());
        // seznam sestavený znovu při návratu zavře kurzor předchozího
        Cursor stary = controller.get().listAdapter.getCursor();
        // Pausing and resuming rebuilds the list: the earlier cursor ends up closed and the new
        // adapter still has the one feed.
        controller.pause().resume();
        assertTrue(stary.isClosed());
        assertEquals(1, seznam(controller.get()).getAdapter().getCount());
    }

    @Test
    public void deleteFeedWithMessagesThenUndoRestoresAndFetches() {
        zdroj("http://a/rss", "Server A", null, null);
        zdroj("http://b/rss", "Server B", null, null);
        // The only message belongs to feed A, which is the first list row.
        TestData.zprava(resolver, "http://a/rss", "Zpráva", "http://a/1", 1, null);
        SettingsActivity activity = spust().get();
        // Deleting the first row leaves one feed and no messages, and the list shrinks to one row.
        seznam(activity).getChildAt(0).findViewById(R.id.tlacitko_odstran_zdroj).performClick();
        assertEquals(1, pocet(DatabaseService.WEBS_URI));
        assertEquals(0, pocet(DatabaseService.RSS_URI));
        assertEquals(1, seznam(activity).getAdapter().getCount());

        // The undo action lives in the snackbar attached to the window's decor view, labelled with
        // R.string.zpet.
        View zpet = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(activity.getString(R.string.zpet), ((TextView) zpet).getText().toString());
        // Undo brings feed A back exactly once, the list shows two rows again and a fetch is
        // queued.
        zpet.performClick();
        assertEquals(1, resolver.query(DatabaseService.WEBS_URI, null, "Link_serveru=?", new String[]{"http://a/rss"}, null).getCount());
        assertEquals(2, seznam(activity).getAdapter().getCount());
        assertTrue(TestData.naplanovano(app));
    }

    @Test
    public void infoDialogShowsVersionMessageCountAndLiveLinks() {
        // One message is inserted, so the info text must end with a count of 1.
        TestData.zprava(resolver, "http://a/rss", "Zpráva", "http://a/1", 1, null);
        SettingsActivity activity = spust().get();
        shadowOf(activity).clickMenuItem(R.id.action_info);
        TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Expects the version label followed by the version name and code in parentheses.
        assertTrue(text.getText().toString().contains(activity.getString(R.string.info_verze) + " 1.0 (1)"));
        assertTrue(text.getText().toString().endsWith(activity.getString(R.string.info_pocet_zprav) + " 1"));
        // Exactly two URL spans must be present, and LinkMovementMethod makes them respond to
        // taps.
        assertEquals(2, ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void easterEggFromSixthTap() {
        SettingsActivity activity = spust().get();
        // Five taps show no dialog. Robolectric starts each test with no dialogs, so
        // getLatestDialog returns null.
        for (int i = 0; i < 5; i++) shadowOf(activity).clickMenuItem(R.id.action_east);
        assertNull(ShadowDialog.getLatestDialog());
        // The sixth tap is the first one to show the message.
        shadowOf(activity).clickMenuItem(R.id.action_east);
        assertEquals("Stejně jsi nejlepší.", zprava(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void upClosesSettings() {
        SettingsActivity activity = spust().get();
        assertNotNull(activity.getSupportActionBar());
        // Tapping the action bar's home item finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
