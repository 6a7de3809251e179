/*
 * Downloads a PDF from the URL in each incoming intent into the public Downloads directory and
 * reports its progress in a notification. onHandleIntent reads the extras, then checkExist looks
 * for a free file name by adding "(n)" to it, builds the notification and starts a DownloadTask,
 * blocking until that task finishes. The task streams the bytes on a background thread, and its
 * main-thread callbacks update the notification through the service's mNotifyManager. The fields
 * hold one intent's state at a time and are overwritten by the next intent.
 */
package com.priratec.pdfsearch;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;

public class SimpleIntentService extends IntentService {
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Notification id, parsed from the "id" extra; it is also the PendingIntent request code.
     */
    private int id = 0;
    /**
     * Suffix counter for the free-name search.
     */
    private int counts = 0;
    /**
     * Starts as the bare name and is replaced by checkExist with the name that is actually free.
     */
    private String namepdf = null;
    private String urlpdf = null;
    private Bitmap bm = null;

    @Override
    protected void onHandleIntent(Intent intent) {
        urlpdf = intent.getStringExtra("urlpdf");
        namepdf = intent.getStringExtra("namepdf");
        // parseInt throws NumberFormatException if the extra is absent or not a number.
        id = Integer.parseInt(intent.getStringExtra("id"));
        System.out.println("nama file:" + namepdf);
        // Each intent starts its own search for a free name.
        counts = 0;

        //set notification
        checkExist(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/"+namepdf+ ".pdf");
    }

    // Appends "(n)" to the name until no file with that name exists, then starts the download
    private void checkExist(String pathfile){
        File fileCheck = new File(pathfile);
        // The suffix is always built from the unchanged namepdf, so with "a.pdf" and "a(1).pdf"
        // present, counts reaches 2 and "a(2).pdf" is checked next, not "a(1)(1).pdf".
        if (fileCheck.exists()){
            counts++;
            String nameFile = namepdf + "(" + counts + ")";
            checkExist(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/"+nameFile+ ".pdf");
        }else{
            // Only here does namepdf take the suffix, so the title and the download both use the
            // free name; when counts is 0 the name stays as it was.
            if (counts != 0) namepdf = namepdf + "(" + counts + ")";
            bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_down);
            mNotifyManager = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            // The same string serves as the channel id and the user-visible channel name.
            String channelId = "PDF DOWNLOAD";

            // Channels exist only from API 26; creating one with an existing id again leaves a
            // single channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channelPdf = new NotificationChannel(channelId,
                        channelId,
                        NotificationManager.IMPORTANCE_DEFAULT);
                mNotifyManager.createNotificationChannel(channelPdf);
            }

            // A new builder for each download; the task keeps this exact instance.
            mBuilder = new NotificationCompat.Builder(this, channelId);
            mBuilder.setContentTitle(namepdf + ".pdf")
                    .setContentText("null")
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setLargeIcon(bm)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker(null);

            // Waiting for the download keeps the service alive while it runs, and lets the next
            // intent's checkExist see this file.
            try {
                // The arguments arrive in doInBackground as sUrl[0] (URL) and sUrl[1] (name).
                new DownloadTask(this).execute(urlpdf, namepdf).get();
            } catch (InterruptedException | ExecutionException ignored) {
            }
        }
    }

    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        /**
         * Last percentage shown; starting at 0 means a 0% update does not re-notify.
         */
        private int OldPerc = 0;
        private File file = null;
        // The task keeps its own download's id, builder and icon, as the service may take the
        // next intent before this task's last update runs on the main thread.
        private final int id;
        private final NotificationCompat.Builder mBuilder;
        private final Bitmap bm;

        /**
         * Copies the per-download values at construction, before the service can overwrite them.
         */
        public DownloadTask(SimpleIntentService c) {
            this.context = c;
            this.id = c.id;
            this.mBuilder = c.mBuilder;
            this.bm = c.bm;
        }

        /**
         * Canonical paths resolve ".." and links, so a name like "../x" resolves outside and
         * yields false. Appending the separator stops a sibling folder whose name merely begins
         * with the Downloads folder name from matching.
         */
        private boolean isInsideDownloads(File target) throws IOException {
            String base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath();
            return target.getCanonicalPath().startsWith(base + File.separator);
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            String namePdf = sUrl[1];
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+ "/"+namePdf+ ".pdf");

            try {
                // The check runs before any network access, so a rejected name opens no
                // connection.
                if (!isInsideDownloads(file)) {
                    return "Invalid file name: " + namePdf;
                }

                URL url = new URL(sUrl[0]);
                // This sets the default User-Agent for every later HttpURLConnection in the
                // process, not just this one.
                System.setProperty("http.agent", "Mozilla/5.0");
                connection = (HttpURLConnection) url.openConnection();
                // Ten seconds to connect, and ten seconds allowed between reads.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(file);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // With fileLength 200000 and total 50000 the published value is 25; total is a
                // long so total * 100 cannot overflow int.
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        input.close();
                        // A cancelled task gets onCancelled instead of onPostExecute, so this null
                        // never reaches it.
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // The exception text becomes the failure message shown in the notification.
                return e.toString();
            } finally {
                try {
                    // Output is closed first so the written bytes reach the file.
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
            }

                if (connection != null)
                    connection.disconnect();
            }
            // null tells onPostExecute the download succeeded.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mBuilder.setProgress(100, 0, false);
            mBuilder.setContentText("Waiting...");
            // Every notify uses the same id, so each update replaces the previous notification.
            mNotifyManager.notify(id, mBuilder.build());
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // only refresh the notification when the percentage changes
            if (OldPerc != progress[0]){
                mBuilder.setProgress(100, progress[0], false);
                mBuilder.setContentText("Progress " + progress[0] + "%");
                mNotifyManager.notify(id, mBuilder.build());
                OldPerc = progress[0];
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A non-null result is an error text from doInBackground.
            if (result != null) {
                mBuilder.setContentText("Download Failed ("+ result +")");
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("Download Failed ("+ result +")"));
                mBuilder.setTicker("zzz");
                mBuilder.setLargeIcon(bm);
                mBuilder.setSmallIcon(android.R.drawable.stat_sys_warning);
            }
            else {
                mBuilder.setContentText("Download Complete");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                Intent chooser = Intent.createChooser(intent, "Open File");
                // NEW_TASK is needed because the chooser is started from a notification, outside
                // any activity.
                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // FLAG_ONE_SHOT lets this intent be sent only once. Chooser intents are equal apart
                // from their extras, so the notification id as request code and FLAG_UPDATE_CURRENT
                // keep each notification on its own file.
                PendingIntent contentIntent = PendingIntent.getActivity(context, id, chooser, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setTicker("zzz");
                mBuilder.setContentIntent(contentIntent);
                mBuilder.setAutoCancel(true);
                mBuilder.setLargeIcon(bm);
                mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            }
            // Clearing ongoing makes the final notification dismissible, allowing alerts again
            // lets it alert once more, and setProgress(0, 0, false) removes the bar.
            mBuilder.setOngoing(false);
            mBuilder.setOnlyAlertOnce(false);
            mBuilder.setProgress(0, 0, false);
            mNotifyManager.notify(id, mBuilder.build());
        }
    }

    /**
     * The system creates the service through this no-argument constructor; the string names its
     * worker thread.
     */
    public SimpleIntentService() {
        super("SimpleIntentService");
    }

}
