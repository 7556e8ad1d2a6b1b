/*
 * Static helpers shared by the Robolectric tests. They insert message and feed rows through the
 * DatabaseService content provider and run a local HTTP server that serves feed files from test
 * resources. They also reset JobIntentService's enqueuer cache and check for a pending
 * BackgroundJobsService job. The server binds to port 0, so url reads the chosen port back from
 * the bound address.
 */
package cz.bradetor.eprssreader;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import androidx.core.app.JobIntentService;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

import cz.bradetor.eprssreader.services.BackgroundJobsService;

import cz.bradetor.eprssreader.services.DatabaseService;

/** Test data: messages in the provider and feeds served from 127.0.0.1. */
public final class TestData {

    /**
     * Inserts an unread message with a fixed write-time value and server name. Its text is derived
     * from the title, the publish time is stored as an int, and the author may be null.
     */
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

    /**
     * Inserts a feed row with only its link and a message count.
     */
    public static void web(ContentResolver resolver, String link, int pocet) {
        ContentValues web = new ContentValues();
        web.put("Link_serveru", link);
        web.put("Pocet_zprav", pocet);
        resolver.insert(DatabaseService.WEBS_URI, web);
    }

    /** Serves /rss.xml and /atom.xml from src/test/resources/feeds, /html as a page that is no feed, anything else 404. */
    public static HttpServer server() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 leaves the queue length at
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is appended to /feeds on the test classpath; an unknown path gives
            // a null stream and a 404.
            InputStream soubor = TestData.class.getResourceAsStream("/feeds" + exchange.getRequestURI().getPath());
            byte[] data = soubor == null ? new byte[0] : soubor.readAllBytes();
            // A length of -1 tells HttpServer there is no body. This covers both 404 responses and
            // an empty file served with 200.
            exchange.sendResponseHeaders(soubor == null ? 404 : 200, data.length == 0 ? -1 : data.length);
            // Closing the body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        // The server runs until stopped; nothing here stops it, so that is left to the caller.
        server.start();
        return server;
    }

    /** JobIntentService keeps the JobScheduler of the first application in the process: forget it before a test enqueues work. */
    public static void novaFronta() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
    }

    /** Work for BackgroundJobsService waits in the job queue. */
    public static boolean naplanovano(Context app) {
        // Looks up the pending job with id 2002 and accepts it only if it runs
        // BackgroundJobsService.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(2002);
        return job != null && job.getService().getClassName().equals(BackgroundJobsService.class.getName());
    }

    public static String url(HttpServer server, String path) {
        // Builds an absolute URL from the port the system assigned when the server bound.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
