/*
 * Checks that a download started while cache file A is current is still recorded in A's saved map
 * after the service has switched to B. The test reads A back with a fresh AudioCacheMap. It then
 * checks the DOWNLOADED broadcast, the autoplay intent and the SAVED broadcast naming B.
 */
package com.welrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;

public class AudioCacheUpdaterTest extends AudioCacheTestBase {
    @Test
    public void downloadOfAnotherCacheFileIsRecordedThere() throws Exception {
        service.switchCacheFile("A", false);
        AudioCacheExample.runStartedServices();
        PendingIntent autoplay = PendingIntent.getBroadcast(application, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.downloadFile(url("a.mp3"), false, true, autoplay);
        // The started services are only drained after this switch, so the download finishes while
        // B is already current.
        service.switchCacheFile("B", false);
        AudioCacheExample.runStartedServices();

        AudioCacheMap a = new AudioCacheMap(10, null);
        a.load(application.getFileStreamPath("A"));
        assertTrue(a.contains(url("a.mp3")));
        assertTrue(a.getFilePath(url("a.mp3")).endsWith("a.mp3"));
        assertEquals(url("a.mp3"), received("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("test.PLAY", shadowOf(application).getBroadcastIntents().get(0).getAction());
        assertEquals("B", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
