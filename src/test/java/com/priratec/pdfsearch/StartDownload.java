/*
 * Runs the download from the command line with Robolectric as the Android host, taking the URL,
 * name and id from system properties. The start test calls download, which points public storage
 * at the chosen folder, hands the service a single intent, drains the main looper and returns the
 * notification posted under the id. The test then prints that notification's title and text, and
 * the saved file if one exists. SimpleIntentServiceTest also calls download directly.
 */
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
    public void start() {
        // A relative default resolves against the working directory, which is normally the project
        // root under Maven.
        File storage = new File(System.getProperty("storage", "target/storage"));
        // The id defaults to "1"; urlpdf and namepdf are null when their -D properties are not
        // given.
        Notification notification = download(storage, System.getProperty("urlpdf"),
                System.getProperty("namepdf"), System.getProperty("id", "1"));
        String title = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        // The saved path comes from the notification title, which holds the final name chosen
        // after numbering, such as report(1).pdf.
        File saved = new File(storage, "Download/" + title);
        System.out.println("title: " + title);
        System.out.println("text: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println(saved.isFile()
                ? "file: " + saved.getAbsolutePath() + " (" + saved.length() + " bytes)"
                : "file: none saved");
    }

    /**
     * Starts the service as Android does, with "storage" as its public storage, and returns the
     * notification under "id" once the download has ended.
     */
    static Notification download(File storage, String urlpdf, String namepdf, String id) {
        // getAbsoluteFile keeps a relative storage path tied to the working directory.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getAbsoluteFile().toPath());
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, SimpleIntentService.class)
                .putExtra("urlpdf", urlpdf)
                .putExtra("namepdf", namepdf)
                .putExtra("id", id);
        // handleIntent runs onHandleIntent on the calling thread, so the download has ended when
        // this returns.
        Robolectric.buildIntentService(SimpleIntentService.class, intent).create().handleIntent();

        // The service returns once the download has ended; the task's result reaches the
        // notification through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The id must parse as an int because it also serves as the notification id; "1" looks up
        // notification 1.
        return shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(Integer.parseInt(id));
    }
}
