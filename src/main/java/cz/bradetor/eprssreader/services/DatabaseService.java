/*
 * Content provider over an SQLite database with two tables: rss holds individual messages and weby
 * holds one row per feed source. Every method takes the table name from the first path segment of
 * the URI, so RSS_URI and WEBS_URI pick the table directly. onCreate opens the shared writable
 * database through the inner helper, which builds both tables or adds the Guid column when
 * upgrading. The CRUD methods pass selections straight to SQLite and notify observers of the URI.
 * call() runs named maintenance commands such as marking messages read, toggling favorites and
 * deleting duplicates, old or all messages.
 */
package cz.bradetor.eprssreader.services;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class DatabaseService extends ContentProvider { // spravuje databázi
// atributy

    public SQLiteDatabase database;

    // atributy určené pro URI RSS zpráv a seznamu WEBSCHRÁNEK
    public static final Uri RSS_URI = Uri.parse("content://cz.bradetor.eprssreader/rss");
    /**
     * The path segments "rss" and "weby" must match the table names created in DatabaseHelper,
     * because query, insert, update and delete use them as table names unchanged.
     */
    public static final Uri WEBS_URI = Uri.parse("content://cz.bradetor.eprssreader/weby");


    @Override
    public boolean onCreate() {
        // inicializace helperní třídy
        DatabaseHelper helperDB = new DatabaseHelper(getContext());
        // The first open creates the tables through DatabaseHelper.onCreate, or runs onUpgrade if
        // the stored version is lower than 2.
        database = helperDB.getWritableDatabase();
        Log.d("Android", "existující databáze: " + database.toString());

        return (database != null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        // Returns the number of changed rows; notifyChange lets cursors registered in query with
        // setNotificationUri for this URI see the change.
        int aktualizovano = database.update(uri.getPathSegments().get(0), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return aktualizovano;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
        // success.
        long row = database.insert(uri.getPathSegments().get(0), null, values);

        if (row > 0) {
            Uri _uri = ContentUris.withAppendedId(uri, row);
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }

        // A failed insert is reported to the caller as an exception instead of a null URI.
        throw new SQLException("Failed to add a record into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int aktualizovano = database.delete(uri.getPathSegments().get(0), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return aktualizovano;
    }

    @Override
    public String getType(Uri uri) {
        // The same empty MIME type is returned for every URI.
        return "";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // inicializace SQL query builderu
        SQLiteQueryBuilder qbuilder = new SQLiteQueryBuilder();

        // název tabulky v databázi se získá z cesty URI
        qbuilder.setTables(uri.getPathSegments().get(0));

        // pokud není definováno řazení, řadí se zprávy podle oblíbenosti a data zveřejnění, ostatní tabulky podle _id
        if (sortOrder == null || sortOrder.isEmpty()) {
            // Favorites store Autor='f', and 'f' sorts above '' in descending order, so favorites
            // come first; within each group the newest Cas_zverejneni_int comes first.
            if (uri.getPathSegments().get(0).equals("rss"))
                sortOrder = "IFNULL(Autor, '') DESC , Cas_zverejneni_int DESC";
            else sortOrder = "_id";
        }

        // No GROUP BY or HAVING is used; the projection and selection from the caller are applied
        // unchanged.
        Cursor vystup = qbuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);

        // načte Content Resolver aktivity a Uri
        vystup.setNotificationUri(getContext().getContentResolver(), uri);

        return vystup;
    }

    public class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // Version 2 is the schema with the Guid column; raising this number triggers onUpgrade
            // on existing installs.
            super(context, "Database", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d("Android", "Vytvoření tabulek. Databáze: " + db.toString());
            // Only Autor, Text_zpravy, Cas_zverejneni, Cas_zverejneni_int and Guid may be null;
            // Autor doubles as the favorite flag.
            db.execSQL(" CREATE TABLE rss (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "Cas_zapisu TEXT NOT NULL, " +
                    "Nazev_serveru TEXT NOT NULL, " +
                    "Nazev_zpravy TEXT NOT NULL, " +
                    "Link TEXT NOT NULL, " +
                    "Link_serveru TEXT NOT NULL, " +
                    // volitelné/nepovinné
                    "Text_zpravy TEXT, " +
                    "Autor TEXT, " +
                    "Cas_zverejneni TEXT, " +
                    "Cas_zverejneni_int INT, " +
                    "Prectene INTEGER NOT NULL, " +
                    "Guid TEXT);");

            // Pocet_zprav is the message count of the last sync and is used by removeOld to size
            // how many messages to keep.
            db.execSQL(" CREATE TABLE weby (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "Link_serveru TEXT NOT NULL, " +
                    "Nazev_serveru TEXT, " +
                    // volitelné/nepovinné
                    "Chyba TEXT, " +
                    "Cas_aktualizace TEXT, " +
                    "Pocet_zprav INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {

            Log.d("Android", "OnUpdate db - old: "+oldVer+", new: "+newVer);

            // Version 1 databases lack only Guid; fresh installs get it from onCreate, so this
            // branch runs only on upgrade.
            if(oldVer<2){
                db.execSQL("ALTER TABLE rss ADD COLUMN Guid TEXT");
                Log.d("Android", "Přidání sloupce");
            }
        }
    }

    @Override
    public Bundle call(String method, final String arg, final Bundle extras) {

        switch (method) {
            case "oznacitJakoPrectene": // označení zprávy jako přečtené v db
                Log.d("Android", "Označuju jako přečtené ID: " + arg);
                // arg is bound as the message _id; Prectene is compared with 0 elsewhere, so any
                // nonzero value means read.
                database.execSQL("UPDATE rss SET Prectene='1' WHERE _id=? ", new Object[]{arg});
                break;
            case "oznacitVseJakoPrectene": // označení všech zpráv jako přečtených v db
                Log.d("Android", "Označuju vše jako přečtené.");
                database.execSQL("UPDATE rss SET Prectene='1' ");
                break;
            case "removeDuplicates":
                String text_dotazu;
                // arg must not be null; any value other than "rss" cleans the weby table.
                if (arg.equals("rss")) {
                    // mazání duplicitních zpráv se stejným odkazem
                    text_dotazu = "DELETE FROM rss " +
                            "WHERE _id NOT IN ( " +
                            "SELECT MIN ( _id ) " +
                            "FROM rss " +
                            "GROUP BY Link )";
                } else {
                    // Keeps only the row with the lowest _id for each Link_serveru and deletes
                    // later copies.
                    text_dotazu = "DELETE FROM weby " +
                            "WHERE _id NOT IN ( " +
                            "SELECT MIN ( _id ) " +
                            "FROM weby " +
                            "GROUP BY Link_serveru )";
                }
                Log.d("Android", "Odstraňuju duplikáty z tabulky databáze "+arg);
                database.execSQL(text_dotazu);
                break;
            case "removeOld":
                // odstraňuje staré záznamy zpráv u jednotlivých schránek rss
                short odstranit_pocet;
                // Walks every feed source through this provider's own query, so the rows come
                // ordered by _id.
                Cursor cursor_weby = query(WEBS_URI, null, null, null, null);
                if (cursor_weby.moveToFirst()) {
                    do {
                        // u každé schránky se ponechá dvojnásobek jejího počtu zpráv, případně 100 zpráv

                        short _pocet = (short) cursor_weby.getInt(cursor_weby.getColumnIndex("Pocet_zprav"));

                        // A source without a stored count keeps 100 messages; otherwise twice its
                        // count, for example 30 gives 60.
                        if (_pocet == 0) {
                            odstranit_pocet = 100;
                        } else odstranit_pocet = (short) (_pocet * 2);

                        // log informace
                        Log.d("Android", "Mažu staré zprávy pro zdroj: "
                                + cursor_weby.getString(cursor_weby.getColumnIndex("_id")) + ", "
                                + cursor_weby.getString(cursor_weby.getColumnIndex("Nazev_serveru")) + ", "
                                + cursor_weby.getString(cursor_weby.getColumnIndex("Pocet_zprav"))
                                + ", celkový počet zpráv: " + DatabaseUtils.queryNumEntries(database, "rss"));

                        // mažou se jen přečtené zprávy, které nejsou označené jako oblíbené (Autor = 'f')
                        String _sql = "DELETE FROM rss"
                                + " WHERE "
                                + "Link_serveru = ?" +

                                " AND (_id NOT IN ( " +

                                "SELECT _id FROM rss"
                                + " WHERE "
                                + "Link_serveru = ?" +

                                " ORDER BY Cas_zverejneni_int DESC LIMIT " + odstranit_pocet +

                                ") AND Prectene <> 0 AND IFNULL(Autor, '') <> 'f'" +
                                ");";
                        // For each source the newest odstranit_pocet messages by
                        // Cas_zverejneni_int are kept; older ones are deleted only if read and not
                        // favorite. For example, with Pocet_zprav 20 the newest 40 stay, and older
                        // unread or favorite messages stay too.
                        String link_serveru = cursor_weby.getString(cursor_weby.getColumnIndex("Link_serveru"));
                        database.execSQL(_sql, new Object[]{link_serveru, link_serveru});
                    } while (cursor_weby.moveToNext());
                }
                cursor_weby.close();
                break;
            case "removeAll":
                Log.d("Android", "Odstraňuju všechno z databáze.");
                // Only messages are deleted; the weby rows with their sync state stay.
                database.delete("rss", null, null);
                break;
            case "setAsFavorite":
                Log.d("Android", "Označuju jako oblíbené ID: " + arg);
                // oblíbená položka se označí ve sloupci Autor a nebude smazána při odstraňování starých zpráv
                database.execSQL("UPDATE rss SET Autor='f' WHERE _id=? ", new Object[]{arg});
                break;
            // Unsetting writes '' rather than NULL; both count as not favorite because queries
            // compare IFNULL(Autor, '').
            case "unsetAsFavorite":
                Log.d("Android", "Odznačuju ID: " + arg);
                // zrušení označení oblíbené položky ve sloupci Autor
                database.execSQL("UPDATE rss SET Autor='' WHERE _id=? ", new Object[]{arg});
                break;
        }

        // Every command, including an unknown method name, which is simply ignored, returns null.
        return null;
    }
}
