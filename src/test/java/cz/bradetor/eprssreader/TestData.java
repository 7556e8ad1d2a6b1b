package cz.bradetor.eprssreader;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import cz.bradetor.eprssreader.services.DatabaseService;

/** Test data: messages in the provider and feeds served from 127.0.0.1. */
public final class TestData {

    public static void zprava(ContentResolver resolver, String zdroj, String nazev, String link, int cas, String autor) {
        ContentValues zprava = new ContentValues();
        zprava.put("Cas_zapisu", "test");
        zprava.put("Nazev_serveru", "Server");
        zprava.put("Nazev_zpravy", nazev);
        zprava.put("Text_zpravy", "Text " + nazev);
        zprava.put("Link", link);
        zprava.put("Link_serveru", zdroj);
        zprava.put("Cas_zverejneni_int", cas);
        zprava.put("Autor", autor);
        zprava.put("Prectene", 0);
        resolver.insert(DatabaseService.RSS_URI, zprava);
    }

    /** Serves /rss.xml and /atom.xml from src/test/resources/feeds, /html as a page that is no feed, anything else 404. */
    public static HttpServer server() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream soubor = TestData.class.getResourceAsStream("/feeds" + exchange.getRequestURI().getPath());
            byte[] data = soubor == null ? new byte[0] : soubor.readAllBytes();
            exchange.sendResponseHeaders(soubor == null ? 404 : 200, data.length == 0 ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
