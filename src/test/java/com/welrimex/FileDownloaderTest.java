/*
 * Tests the download path of the audio cache service. Download intents queue each URL and start
 * the FileDownloader service. Each download ends with the file on disk, status broadcasts, a saved
 * cache file and the foreground notification dropped. Other tests cover skipping an already cached
 * URL unless OVERWRITE is set, HTTP and content-type failures, cancelling a running download by
 * destroying the downloader, and refusing to queue anything while external storage is removed.
 */
package com.welrimex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.welrimex.CacheItem.Status;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileDownloaderTest extends AudioCacheTestBase {
    @Test
    public void downloadsEachUrlThenSavesAndLeavesForeground() throws Exception {
        service.switchCacheFile("songs", false);
        PendingIntent autoplay = PendingIntent.getBroadcast(application, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(download(url("a.mp3")).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 2);
        service.onStartCommand(download(url("b.mp3")), 0, 3);
        // Before the started services run, the first URL is only QUEUED.
        assertEquals(Status.QUEUED, service.getItem(url("a.mp3")).status);

        AudioCacheExample.runStartedServices();
        for (String url : Arrays.asList(url("a.mp3"), url("b.mp3"))) {
            assertTrue(service.isCached(url));
            assertEquals(Status.DOWNLOADED, service.getItem(url).status);
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        }
        // Only the STATUS_CHANGE broadcasts for a.mp3 are kept, so the list traces that one item
        // from QUEUED through DOWNLOADING to DOWNLOADED in order.
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received("STATUS_CHANGE")) {
            if (url("a.mp3").equals(intent.getStringExtra(EXTRA + "FILE"))) { statuses.add(intent.getStringExtra(EXTRA + "STATUS")); }
        }
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertEquals(2, received("DOWNLOADING").size());
        assertEquals(2, received("DOWNLOADED").size());
        // The autoplay PendingIntent given with a.mp3 is sent, so test.PLAY is the first broadcast
        // the application records.
        assertEquals("test.PLAY", shadowOf(application).getBroadcastIntents().get(0).getAction());
        assertEquals("songs", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(application.getFileStreamPath("songs").exists());
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedUrlIsDownloadedAgainOnlyWithOverwrite() throws Exception {
        service.onStartCommand(download(url("a.mp3")), 0, 2);
        AudioCacheExample.runStartedServices();
        String path = service.getFilePath(url("a.mp3"));

        service.onStartCommand(download(url("a.mp3")), 0, 3);
        // A repeat request for a cached URL answers with ALREADY_IN_CACHE carrying the existing
        // path, and starts no downloader.
        idleUntil(() -> !received("ALREADY_IN_CACHE").isEmpty());
        assertEquals(path, received("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(application).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // With OVERWRITE the URL is fetched again into a new path, which gives a second DOWNLOADED
        // broadcast.
        service.onStartCommand(download(url("a.mp3")).putExtra(EXTRA + "OVERWRITE", true), 0, 4);
        AudioCacheExample.runStartedServices();
        assertEquals(2, received("DOWNLOADED").size());
        assertNotEquals(path, service.getFilePath(url("a.mp3")));
        assertTrue(new File(service.getFilePath(url("a.mp3"))).exists());
    }

    @Test
    public void httpErrorsAndUnacceptableTypesEndInError() throws Exception {
        service.onStartCommand(download(url("missing.mp3")), 0, 2);
        service.onStartCommand(download(url("page.html")), 0, 3);
        AudioCacheExample.runStartedServices();

        Map<String, String> messages = new HashMap<>();
        for (Intent error : received("ERROR")) {
            messages.put(error.getStringExtra(EXTRA + "FILE"), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        }
        // The 404 status and the text/html type each appear in their error message, and neither
        // request leaves a file at the item's path.
        assertTrue(messages.get(url("missing.mp3")).contains("404"));
        assertTrue(messages.get(url("page.html")).contains("text/html"));
        for (String url : messages.keySet()) {
            assertEquals(Status.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getFilePath(url)).exists());
        }
    }

    @Test
    public void stoppedDownloaderCancelsAndRemovesThePartialFile() throws Exception {
        service.onStartCommand(download(url("slow.mp3")), 0, 2);
        // The downloader is built by hand from the queued intent, so the test can destroy it in
        // the middle of the transfer.
        Intent request = shadowOf(application).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the progress notification shows exactly half of AUDIO, with its maximum set
        // to the full length, so the transfer is known to be under way.
        idleUntil(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) == AUDIO.length / 2;
        });
        assertEquals(AUDIO.length, shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // The downloader is destroyed before release is counted down, so the transfer stops while
        // it is partial. The item then turns CANCELLED and the partly written file is deleted.
        downloader.destroy();
        release.countDown();
        idleUntil(() -> service.getItem(url("slow.mp3")).status == Status.CANCELLED);
        assertFalse(new File(service.getFilePath(url("slow.mp3"))).exists());
    }

    @Test
    public void nothingIsQueuedWhileStorageIsRemoved() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With MEDIA_REMOVED, downloadFile returns false and leaves no item, pending entry or
        // started service behind.
        assertFalse(service.downloadFile(url("a.mp3"), false, false, null));
        assertFalse(service.hasItem(url("a.mp3")));
        assertFalse(service.isPending(url("a.mp3")));
        assertNull(shadowOf(application).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
