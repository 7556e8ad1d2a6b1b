/*
 * Robolectric tests that reach DatabaseService only through the content resolver and its call
 * methods. They check insert, update, delete and default ordering on the message and feed tables,
 * the removeDuplicates and removeOld calls, and the upgrade from schema version 1. The sloupec
 * helper reads one column from every row in the provider's default order, which most assertions
 * compare against.
 */
package cz.bradetor.eprssreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.bradetor.eprssreader.services.DatabaseService;

@RunWith(RobolectricTestRunner.class)
public class DatabaseServiceTest {
    private Context app;
    private ContentResolver resolver;

    @Before
    public void priprava() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    private List<String> sloupec(Uri uri, String sloupec) {
        List<String> hodnoty = new ArrayList<>();
        // try-with-resources closes each cursor after its column has been copied out.
        try (Cursor c = resolver.query(uri, new String[]{sloupec}, null, null, null)) {
            while (c.moveToNext()) hodnoty.add(c.getString(0));
        }
        return hodnoty;
    }

    @Test
    public void crudOnBothTablesWithDefaultSort() {
        TestData.zprava(resolver, "http://a/rss", "Oblíbená", "http://a/1", 100, "f");
        TestData.zprava(resolver, "http://a/rss", "Nová", "http://a/2", 300, "");
        TestData.zprava(resolver, "http://a/rss", "Starší", "http://a/3", 200, null);
        // The row created with "f" comes first although it is the oldest; the others follow newest
        // first, and both "" and null count as not favourite.
        assertEquals(Arrays.asList("Oblíbená", "Nová", "Starší"), sloupec(DatabaseService.RSS_URI, "Nazev_zpravy"));

        ContentValues precteno = new ContentValues();
        precteno.put("Prectene", 1);
        // The update returns the count of changed rows and touches only the matched link, as the
        // next line checks.
        assertEquals(1, resolver.update(DatabaseService.RSS_URI, precteno, "Link=?", new String[]{"http://a/2"}));
        assertEquals(Arrays.asList("0", "1", "0"), sloupec(DatabaseService.RSS_URI, "Prectene"));
        assertEquals(1, resolver.delete(DatabaseService.RSS_URI, "Link=?", new String[]{"http://a/3"}));
        assertEquals(Arrays.asList("http://a/1", "http://a/2"), sloupec(DatabaseService.RSS_URI, "Link"));

        TestData.web(resolver, "http://b/rss", 0);
        TestData.web(resolver, "http://a/rss", 0);
        // The expected order b before a is not alphabetical order.
        assertEquals(Arrays.asList("http://b/rss", "http://a/rss"), sloupec(DatabaseService.WEBS_URI, "Link_serveru"));

        try {
            // This insert lacks the NOT NULL columns, so it must throw SQLException and leave the
            // table at two rows.
            resolver.insert(DatabaseService.RSS_URI, precteno);
            throw new AssertionError("insert bez povinných sloupců");
        } catch (SQLException ocekavana) {
            assertEquals(2, sloupec(DatabaseService.RSS_URI, "Link").size());
        }
    }

    @Test
    public void removeDuplicatesKeepsFirstOfEachLink() {
        TestData.zprava(resolver, "http://a/rss", "První", "http://a/1", 1, null);
        TestData.zprava(resolver, "http://a/rss", "Kopie", "http://a/1", 2, null);
        TestData.zprava(resolver, "http://a/rss", "Jiná", "http://a/2", 3, null);
        TestData.web(resolver, "http://a/rss", 0);
        TestData.web(resolver, "http://b/rss", 0);
        TestData.web(resolver, "http://a/rss", 5);
        // Each call names the table to deduplicate; of the two rows with link a/1, the first
        // inserted, "První", survives, and the rest are listed newest first.
        resolver.call(DatabaseService.RSS_URI, "removeDuplicates", "rss", null);
        resolver.call(DatabaseService.RSS_URI, "removeDuplicates", "weby", null);
        assertEquals(Arrays.asList("Jiná", "První"), sloupec(DatabaseService.RSS_URI, "Nazev_zpravy"));
        // Two feed rows remain and both report 0 in Pocet_zprav.
        assertEquals(Arrays.asList("0", "0"), sloupec(DatabaseService.WEBS_URI, "Pocet_zprav"));
    }

    @Test
    public void removeOldKeepsNewestTwiceCountFavouritesAndUnread() {
        TestData.web(resolver, "http://a/rss", 1);
        TestData.web(resolver, "http://b/rss", 0);
        for (int i = 1; i <= 5; i++) {
            TestData.zprava(resolver, "http://a/rss", "a" + i, "http://a/" + i, i, i == 2 ? "f" : null);
        }
        TestData.zprava(resolver, "http://b/rss", "b1", "http://b/1", 0, null);
        ContentValues precteno = new ContentValues();
        precteno.put("Prectene", 1);
        resolver.update(DatabaseService.RSS_URI, precteno, "Link <> ?", new String[]{"http://a/1"});

        resolver.call(DatabaseService.RSS_URI, "removeOld", null, null);
        // Only a3 is removed: it is read, not a favourite, and older than read a4 and a5;
        // favourite a2 and unread a1 stay, and b1 stays as well.
        assertEquals(Arrays.asList("a2", "a5", "a4", "a1", "b1"), sloupec(DatabaseService.RSS_URI, "Nazev_zpravy"));
    }

    @Test
    public void upgradeFromSchemaOneAddsGuid() {
        DatabaseService puvodni = (DatabaseService) resolver.acquireContentProviderClient(DatabaseService.RSS_URI).getLocalContentProvider();
        // The provider's open database is closed and the file deleted, so a version 1 schema
        // without Guid can be written in its place.
        puvodni.database.close();
        app.deleteDatabase("Database");
        SQLiteDatabase verze1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("Database"), null);
        verze1.execSQL("CREATE TABLE rss (_id INTEGER PRIMARY KEY AUTOINCREMENT, Cas_zapisu TEXT NOT NULL, "
                + "Nazev_serveru TEXT NOT NULL, Nazev_zpravy TEXT NOT NULL, Link TEXT NOT NULL, Link_serveru TEXT NOT NULL, "
                + "Text_zpravy TEXT, Autor TEXT, Cas_zverejneni TEXT, Cas_zverejneni_int INT, Prectene INTEGER NOT NULL)");
        verze1.setVersion(1);
        verze1.close();

        // A fresh provider opens the old file and upgrades it; Guid showing up in a query result
        // proves the upgrade added the column.
        DatabaseService provider = Robolectric.setupContentProvider(DatabaseService.class);
        try (Cursor c = provider.query(DatabaseService.RSS_URI, null, null, null, null)) {
            assertTrue(c.getColumnIndex("Guid") >= 0);
        }
    }
}
