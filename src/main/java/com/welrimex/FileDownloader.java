/*
 * Streams one URL to a local file inside TaskService.run, so the returned word becomes the final
 * broadcast and an IOException becomes ERROR. The PROGRESS broadcasts reuse one intent that
 * carries the request's extras, TOTAL_BYTES and a running PROGRESS_BYTES. Cancelling the task
 * interrupts the thread, and the copy loop checks for that after each read.
 */
package com.welrimex;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Downloads FROM_URI over HTTP into TO_PATH and broadcasts DOWNLOADING, PROGRESS, then
 * DOWNLOADED, ERROR or CANCELLED, each with the extras it was given.
 */
public class FileDownloader extends TaskService {
    private static final String BROADCAST = "com.welrimex.FileDownloader.broadcast.";

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        run(intent, BROADCAST, new Callable<String>() {
            @Override
            public String call() throws IOException { return download(intent); }
        });
        return START_NOT_STICKY;
    }

    /** Downloads the file; returns null when cancelled, leaving no partial file. */
    private String download(Intent intent) throws IOException {
        // Sent before any check, so even an existing file gets DOWNLOADING before DOWNLOADED.
        broadcast(BROADCAST + "DOWNLOADING", intent);
        File file = new File(intent.getStringExtra("com.welrimex.extra.TO_PATH"));
        // This returns before the try, so the existing file is kept and no connection is opened.
        if (file.exists() && !intent.getBooleanExtra("com.welrimex.extra.OVERWRITE", false)) {
            return "DOWNLOADED";
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("com.welrimex.extra.FROM_URI")).openConnection();
        boolean complete = false;
        try {
            String accept = intent.getStringExtra("com.welrimex.extra.ACCEPT_HEADER");
            if (accept != null) { connection.setRequestProperty("Accept", accept); }
            int code = connection.getResponseCode();
            // Any code outside 2xx fails: 404 gives 4, so an IOException is thrown and run
            // broadcasts ERROR.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.welrimex.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: text/html; charset=utf-8 becomes text/html, so list
            // entries must be lowercase and carry no parameters.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            file.getParentFile().mkdirs();
            // TOTAL_BYTES is -1 when the server gives no length.
            Intent progress = new Intent().putExtras(intent)
                    .putExtra("com.welrimex.extra.TOTAL_BYTES", connection.getContentLengthLong());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Checked after each read, so a cancel takes effect once the next chunk
                    // arrives; returning null makes run broadcast CANCELLED.
                    if (Thread.currentThread().isInterrupted()) { return null; }
                    out.write(buffer, 0, n);
                    bytes += n;
                    broadcast(BROADCAST + "PROGRESS", progress.putExtra("com.welrimex.extra.PROGRESS_BYTES", bytes));
                }
            }
            complete = true;
            return "DOWNLOADED";
        } finally {
            connection.disconnect();
            // This runs after the streams are closed; on error or cancel the file is deleted, and
            // that includes a file that was being overwritten.
            if (!complete) { file.delete(); }
        }
    }
}
