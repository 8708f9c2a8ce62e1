/*
 * Exercises the bound AudioCacheService set up by AudioCacheTestBase: the calls a bound client
 * makes, and DELETE requests after a real download from the local HTTP server.
 */
package com.welrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.welrimex.CacheItem.Status;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheServiceTest extends AudioCacheTestBase {
    @Test
    public void boundClientSeesItsCallsAndStatusChanges() {
        final List<String> changes = new ArrayList<>();
        service.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String key, Status status) { changes.add(key + " " + status); }
        });
        // There are three calls but only two expected changes, since setItemFlag changes no
        // status; the second STATUS_CHANGE broadcast must carry DOWNLOADING.
        service.setItemStatus("song", Status.QUEUED);
        service.updateProgressState("song", 40, Status.DOWNLOADING);
        service.setItemFlag("song", true);
        // Idling delivers the recorded broadcasts before they are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("song QUEUED", "song DOWNLOADING"), changes);
        assertEquals("DOWNLOADING", received("STATUS_CHANGE").get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(40, service.getItem("song").progress);
        assertTrue(service.isCached("song"));
        assertFalse(service.hasItem("other"));
    }

    @Test
    public void deleteRemovesACachedFileAndIgnoresUnknownUrls() throws Exception {
        // runStartedServices starts whatever the DOWNLOAD queued and waits until each of those
        // services stops, so the file is in place before the DELETE.
        service.onStartCommand(download(url("a.mp3")), 0, 2);
        AudioCacheExample.runStartedServices();
        String path = service.getFilePath(url("a.mp3"));

        Intent delete = new Intent("com.welrimex.AudioCache.action.DELETE");
        service.onStartCommand(delete.putExtra(EXTRA + "FROM_URI", url("a.mp3")), 0, 3);
        // DELETED may arrive after onStartCommand returns, so the looper is run until it does.
        idleUntil(() -> !received("DELETED").isEmpty());
        assertEquals(path, received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url("a.mp3")));
        // After the delete, the item is expected to remain, uncached and back at READY.
        assertEquals(Status.READY, service.getItem(url("a.mp3")).status);

        int before = broadcasts.size();
        // The same intent is reused with FROM_URI replaced; an unknown URL is expected to send
        // nothing and add no item.
        service.onStartCommand(delete.putExtra(EXTRA + "FROM_URI", url("b.mp3")), 0, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, broadcasts.size());
        assertFalse(service.hasItem(url("b.mp3")));
    }
}
