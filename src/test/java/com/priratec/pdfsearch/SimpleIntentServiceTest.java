/*
 * Runs SimpleIntentService end to end against a real HTTP server on the loopback interface and
 * checks the saved bytes, the file name and the final notification. Each test starts a fresh
 * server on a free port, serves a fixed byte pattern at "/doc.pdf" and answers 404 for every other
 * path. Most tests go through StartDownload.download, which waits for the download to end and
 * returns the notification posted under the given id. The queued test calls onHandleIntent twice
 * itself, then drains the main looper once, so both tasks finish before any notification is read.
 */
package com.priratec.pdfsearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Runs the service through the start against a local server: "/doc.pdf" is served, all else is 404. */
@RunWith(RobolectricTestRunner.class)
public class SimpleIntentServiceTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * 3 * 4096 + 123 = 12411 bytes: three whole 4096-byte blocks plus a partial one, so the body
     * does not end on a block boundary.
     */
    private final byte[] pdf = new byte[3 * 4096 + 123];
    private HttpServer server;
    private String url;

    @Before
    public void serve() throws Exception {
        // (byte) (i * 31) keeps only the low 8 bits, giving a pattern that repeats every 256 bytes
        // and varies within it, so a dropped, repeated or reordered chunk fails the byte-for-byte
        // comparison.
        for (int i = 0; i < pdf.length; i++) pdf[i] = (byte) (i * 31);
        // Port 0 lets the system pick a free port, so the real port is read back below instead of
        // being fixed.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/doc.pdf")) {
                // A fixed Content-Length equal to the array length, so the client sees exactly
                // 12411 bytes.
                exchange.sendResponseHeaders(200, pdf.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(pdf);
                }
            } else {
                // A length of -1 sends the 404 with no body at all.
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing in both branches ends the exchange, so the client never waits on an open
            // response.
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // A delay of 0 shuts the server down at once, freeing its port between tests.
        server.stop(0);
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into "null", so the assertion fails with a readable
        // mismatch instead of a NullPointerException.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void downloadIsSavedAndOpensThroughChooser() throws Exception {
        Notification done = StartDownload.download(storage.getRoot(), url + "/doc.pdf", "report", "5");

        File saved = new File(storage.getRoot(), "Download/report.pdf");
        assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));
        assertEquals("report.pdf", text(done, Notification.EXTRA_TITLE));
        assertEquals("Download Complete", text(done, Notification.EXTRA_TEXT));
        // The done notification must no longer carry the ongoing flag, so the user can dismiss it.
        assertEquals(0, done.flags & Notification.FLAG_ONGOING_EVENT);
        // The tap action is a chooser whose EXTRA_INTENT is a view intent for the saved file typed
        // as a PDF.
        Intent chooser = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(saved), view.getData());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void takenNamesGetTheNextFreeNumber() throws Exception {
        File download = new File(storage.getRoot(), "Download");
        download.mkdirs();
        // report.pdf and report(1).pdf already exist with one-byte contents, so the next free name
        // is report(2).pdf.
        Files.write(new File(download, "report.pdf").toPath(), new byte[] {0});
        Files.write(new File(download, "report(1).pdf").toPath(), new byte[] {1});

        Notification done = StartDownload.download(storage.getRoot(), url + "/doc.pdf", "report", "6");

        assertEquals("report(2).pdf", text(done, Notification.EXTRA_TITLE));
        assertArrayEquals(pdf, Files.readAllBytes(new File(download, "report(2).pdf").toPath()));
        // The two older files must keep their single bytes, proving the download never overwrote
        // them.
        assertArrayEquals(new byte[] {0}, Files.readAllBytes(new File(download, "report.pdf").toPath()));
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(new File(download, "report(1).pdf").toPath()));
    }

    @Test
    public void queuedDownloadsKeepTheirOwnFileAndNotification() throws Exception {
        // Set here because this test skips StartDownload.download, which would otherwise point
        // public storage at the temporary folder.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getRoot().toPath());
        Context context = RuntimeEnvironment.getApplication();
        SimpleIntentService service = Robolectric.buildIntentService(SimpleIntentService.class).create().get();
        // The second intent is handled before the first task's last update reaches the main looper.
        for (String id : new String[] {"1", "2"}) {
            service.onHandleIntent(new Intent(context, SimpleIntentService.class)
                    .putExtra("urlpdf", url + "/doc.pdf").putExtra("namepdf", "report").putExtra("id", id));
        }
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String[] names = {"report.pdf", "report(1).pdf"};
        for (int i = 0; i < names.length; i++) {
            // Notification ids 1 and 2 match the ids sent; the first task takes report.pdf and the
            // second, finding it taken, gets report(1).pdf.
            Notification done = shadowOf(manager).getNotification(i + 1);
            File saved = new File(storage.getRoot(), "Download/" + names[i]);
            assertEquals(names[i], text(done, Notification.EXTRA_TITLE));
            assertEquals("Download Complete", text(done, Notification.EXTRA_TEXT));
            assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));
            Intent view = shadowOf(done.contentIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Uri.fromFile(saved), view.getData());
        }
    }

    @Test
    public void failuresAreReportedAndSaveNothing() throws Exception {
        Notification missing = StartDownload.download(storage.getRoot(), url + "/none.pdf", "report", "7");
        // The server's 404 status line shows up in the failure text.
        assertEquals("Download Failed (Server returned HTTP 404 Not Found)", text(missing, Notification.EXTRA_TEXT));
        assertEquals(0, missing.flags & Notification.FLAG_ONGOING_EVENT);

        // "../report" would resolve from Download up to the storage root, so it must be rejected
        // before anything is written.
        Notification escaping = StartDownload.download(storage.getRoot(), url + "/doc.pdf", "../report", "8");
        assertEquals("Download Failed (Invalid file name: ../report)", text(escaping, Notification.EXTRA_TEXT));

        // Neither the 404 nor the rejected name may leave a file, either in Download or one level
        // above it.
        assertFalse(new File(storage.getRoot(), "Download/report.pdf").exists());
        assertFalse(new File(storage.getRoot(), "report.pdf").exists());
    }
}
