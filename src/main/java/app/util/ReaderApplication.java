package app.util;

import android.app.Application;
import android.text.format.DateFormat;
import android.util.Log;

import cz.bradetor.eprssreader.activities.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Aplikace
 * <p>
 * Obsahuje statické metody pro převod řetězce na datum a pro úpravu textu zpráv
 */

public final class ReaderApplication extends Application {

    // Formáty data a času podle locale
    public static java.text.DateFormat dateFormat = DateFormat.getDateFormat(MainActivity.context);
    public static java.text.DateFormat timeFormat = DateFormat.getTimeFormat(MainActivity.context);

    /**
     * Patterns are tried in order and the first that parses wins. The last one is the local date
     * and time format, so the dates stored by the app parse back as well.
     */
    public static final String[] formatyData = {
            "EEE, dd MMM yy HH:mm:ss zzz",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            ((SimpleDateFormat) dateFormat).toLocalizedPattern() + " " +
                    ((SimpleDateFormat) timeFormat).toLocalizedPattern()
    };

    /**
     * Returns null only for null input. A string that no pattern can parse gives the current time
     * instead.
     */
    public static Date parseDate(String datum) {

        Date vratDatum = null;

        if (datum != null) {
            for (String predloha : formatyData) {
                if (vratDatum == null) {
                    // Locale.ENGLISH is used so that the English day and month names in feed dates
                    // parse whatever the device locale is.
                    SimpleDateFormat konverzeDatumu = new SimpleDateFormat(predloha, Locale.ENGLISH);
                    // koncové Z v ISO 8601 znamená UTC, ne čas zařízení
                    if (predloha.endsWith("'Z'")) konverzeDatumu.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        vratDatum = konverzeDatumu.parse(datum);
                    } catch (ParseException ignore) {
                    }
                }
            }
            if (vratDatum == null) {
                vratDatum = new Date();
                Log.d("Android", "Parsování data se nepovedlo! Vracím aktuální datum.");
            }
        }
        return vratDatum;
    }

    /**
     * Pročišťovač přebytečného materiálu
     * @param vstup zprávy
     * @return zkrácený text zprávy bez HTML značek
     */
    public static String stripHtml(String vstup) {

        // Input is cut to 1000 characters before tags are removed, so a tag that the cut splits
        // stays in the text. A null input throws here.
        String zkracenyVstup = vstup.trim();
        String vystup;
        if (zkracenyVstup.length() > 1000) // omezení délky vstupu na 1000 znaků
            zkracenyVstup = zkracenyVstup.substring(0, 1000);
        vystup = zkracenyVstup
                .replaceAll("<.*?>", ""); // odstranění html tags
        // After tags are removed, text longer than 500 characters is cut to 500 and "..." is
        // added. Whitespace is collapsed afterwards, so the final text can be shorter.
        if (vystup.length() > 500)
            vystup = vystup
                    .substring(0, 500) + "..."; // omezení délky na 500 znaků
        return vystup
                .replaceAll("\t", "") // odstranění tabulátorů
                .replaceAll("\\s+", " "); // nahrazení bílých znaků jednou mezerou
    }
}
