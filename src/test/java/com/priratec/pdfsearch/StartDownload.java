package com.priratec.pdfsearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The start: does the Android host's part, with Robolectric as the host. It hands
 * SimpleIntentService an intent holding the -D properties urlpdf, namepdf and id, waits for the
 * download to end and prints what the notification says. Downloads land in
 * ${storage}/Download (default target/storage). Not run by a plain "mvn test":
 *
 * mvn -q test -Dtest=StartDownload -Durlpdf=URL -Dnamepdf=NAME -Did=1
 */
@RunWith(RobolectricTestRunner.class)
public class StartDownload {

    @Test
    public void start() throws InterruptedException {
        File storage = new File(System.getProperty("storage", "target/storage"));
        Notification notification = download(storage, System.getProperty("urlpdf"),
                System.getProperty("namepdf"), System.getProperty("id", "1"));
        String title = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        File saved = new File(storage, "Download/" + title);
        System.out.println("title: " + title);
        System.out.println("text: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println(saved.isFile()
                ? "file: " + saved.getAbsolutePath() + " (" + saved.length() + " bytes)"
                : "file: none saved");
    }

    /**
     * Starts the service as Android does, with "storage" as its public storage, and returns the
     * notification under "id" once it is no longer ongoing, or as it stands after a minute.
     */
    static Notification download(File storage, String urlpdf, String namepdf, String id)
            throws InterruptedException {
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getAbsoluteFile().toPath());
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, SimpleIntentService.class)
                .putExtra("urlpdf", urlpdf)
                .putExtra("namepdf", namepdf)
                .putExtra("id", id);
        Robolectric.buildIntentService(SimpleIntentService.class, intent).create().handleIntent();

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        long end = System.currentTimeMillis() + 60_000;
        Notification notification = shadowOf(manager).getNotification(Integer.parseInt(id));
        while ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // The task's result reaches the notification through the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            notification = shadowOf(manager).getNotification(Integer.parseInt(id));
        }
        return notification;
    }
}
