/*
 * Downloads a feed over HTTP and turns its RSS items or Atom entries into FeedItem objects,
 * reporting failures as ParseFailureException with a string resource id. parse walks the
 * pull-parser events once, remembering the depth of the channel or feed element and of the current
 * item, so only their direct children are read as fields. text gathers an element's content and
 * leaves the parser on that element's end tag, so the main loop simply continues. After the walk
 * every item gets the channel title, and the list is returned only if at least one item is newer
 * than lastUpdate.
 */
package rss.parser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import app.errors.ParseFailureException;
import app.models.FeedItem;
import app.util.ReaderApplication;
import cz.bradetor.eprssreader.R;

/**
 * Stažení a parsování zdroje RSS 2.0 nebo Atom
 */
public class FeedParser {

    /**
     * @param url        odkaz na zdroj
     * @param lastUpdate čas poslední aktualizace v ms, 0 když zdroj ještě nebyl stažen
     * @return všechny zprávy zdroje, nebo null, když žádná není novější než lastUpdate
     * @throws ParseFailureException s id textu chyby (stažení, neplatný zdroj)
     */
    public static ArrayList<FeedItem> parse(String url, long lastUpdate) throws ParseFailureException {
        ArrayList<FeedItem> polozky = new ArrayList<>();
        String server = null; // název kanálu, null dokud není nalezen element channel nebo feed
        HttpURLConnection spojeni = null;
        try {
            spojeni = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode performs the request, so a status outside 200–299, such as 404,
            // becomes a download error before any parsing starts.
            int status = spojeni.getResponseCode();
            if (status < 200 || status > 299) {
                throw new ParseFailureException(R.string.chyba_stahovani);
            }
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces processed, getPrefix is non-null for elements such as atom:link,
            // which the loop skips; elements in a default namespace, as in Atom, have no prefix
            // and are still read.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take it from the XML declaration or the stream
            // itself.
            parser.setInput(spojeni.getInputStream(), null);

            FeedItem item = null;
            // Fields count only at exactly one level below these depths; 0 means the element has
            // not been seen yet.
            int hloubkaFeedu = 0, hloubkaPolozky = 0;
            for (int udalost = parser.getEventType(); udalost != XmlPullParser.END_DOCUMENT; udalost = parser.next()) {
                // Checked before the START_TAG filter so it runs on every event; an END_TAG
                // reports the same depth as its start tag, so end tags of nested fields are deeper
                // and do not close the item.
                if (udalost == XmlPullParser.END_TAG && item != null && parser.getDepth() == hloubkaPolozky) {
                    polozky.add(item);
                    item = null;
                }
                // elementy s prefixem (atom:, media:, dc: …) se přeskakují
                if (udalost != XmlPullParser.START_TAG || parser.getPrefix() != null) continue;
                String nazev = parser.getName();
                int hloubka = parser.getDepth();
                if (nazev.equals("channel") || nazev.equals("feed")) {
                    // The empty string marks the document as a feed even if it has no title; an
                    // item or entry seen before this point is ignored because server is still
                    // null.
                    server = "";
                    hloubkaFeedu = hloubka;
                } else if (server != null && (nazev.equals("item") || nazev.equals("entry"))) {
                    item = new FeedItem();
                    // Every field starts empty, so the isEmpty checks below work and a missing
                    // element stays an empty string; an RSS item without guid keeps guid as the
                    // empty string.
                    item.title = item.link = item.guid = item.date = item.text = "";
                    hloubkaPolozky = hloubka;
                } else if (item == null && hloubka == hloubkaFeedu + 1 && nazev.equals("title")) {
                    server = text(parser);
                } else if (item != null && hloubka == hloubkaPolozky + 1) {
                    switch (nazev) {
                        case "title":
                            item.title = text(parser);
                            break;
                        case "link": // RSS: text elementu, Atom: atribut href odkazu alternate
                            String href = parser.getAttributeValue(null, "href");
                            String rel = parser.getAttributeValue(null, "rel");
                            // Without href the element's text is the RSS link; a link with href
                            // and some other rel, such as enclosure, leaves the value unchanged,
                            // and each later matching link overwrites an earlier one.
                            if (href == null) item.link = text(parser);
                            else if (rel == null || rel.equals("alternate")) item.link = href;
                            break;
                        case "guid":
                        case "id":
                            item.guid = text(parser);
                            break;
                        case "pubDate":
                        case "updated":
                            item.date = text(parser);
                            break;
                        case "published":
                            // updated always overwrites the date, while published fills it only
                            // when it is still empty, so updated wins whichever of the two comes
                            // first.
                            if (item.date.isEmpty()) item.date = text(parser);
                            break;
                        case "description":
                        case "summary":
                            item.text = ReaderApplication.stripHtml(text(parser));
                            break;
                        case "content":
                            // The same precedence applies to text: description or summary
                            // overwrite it, and content fills it only when it is still empty.
                            if (item.text.isEmpty()) item.text = ReaderApplication.stripHtml(text(parser));
                            break;
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // XML the parser rejects, such as an HTML page, maps to the not-a-feed message;
            // connection and read errors, including a refused connection, map to the download
            // message.
            throw new ParseFailureException(R.string.chyba_neni_feed);
        } catch (IOException e) {
            throw new ParseFailureException(R.string.chyba_stahovani);
        } finally {
            if (spojeni != null) spojeni.disconnect();
        }
        // Well-formed XML that never contained a channel or feed element is rejected the same way.
        if (server == null) throw new ParseFailureException(R.string.chyba_neni_feed);

        boolean nove = false;
        for (FeedItem item : polozky) {
            item.server = server;
            // Times are compared in milliseconds and the comparison is strict, so an item dated
            // exactly at lastUpdate is not new; with no items, nove stays false and null is
            // returned.
            if (ReaderApplication.parseDate(item.date).getTime() > lastUpdate) nove = true;
        }
        return nove ? polozky : null;
    }

    // text elementu včetně vnořených elementů (Atom xhtml), parser skončí na jeho END_TAG
    private static String text(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Depth of the element whose START_TAG is current; the loop stops only at the END_TAG of
        // this same depth, so text inside nested elements such as Atom xhtml content is kept and
        // the nested end tags are passed over.
        int hloubka = parser.getDepth();
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > hloubka) {
            if (parser.getEventType() == XmlPullParser.TEXT) text.append(parser.getText());
        }
        return text.toString().trim();
    }
}
