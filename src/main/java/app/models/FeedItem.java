package app.models;

/**
 * One message from a feed, with all fields kept as raw strings.
 */
public class FeedItem {
    // Informace o zprávě
    public String title, link, guid, server, date, text;
}
