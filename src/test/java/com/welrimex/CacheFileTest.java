/*
 * Exercises how the cache service saves, loads, switches and merges its named map files. Each test
 * drives the service through switchCacheFile, setItemStatus, or SAVE_CACHE and LOAD_CACHE intents.
 * It drains the services these start with AudioCacheExample.runStartedServices. It then checks the
 * file on disk through AudioCacheMap and the LOADED, SAVED and ERROR broadcasts.
 */
package com.welrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welrimex.CacheItem.Status;

import org.junit.Test;

import java.io.FileOutputStream;

public class CacheFileTest extends AudioCacheTestBase {
    /**
     * Action string of the save request; the tests pass it straight to onStartCommand rather than
     * through startService.
     */
    static final String SAVE_CACHE = "com.welrimex.AudioCache.action.SAVE_CACHE";

    @Test
    public void saveCacheWritesTheNamedOrCurrentFileOnlyIfChangedWhenAsked() throws Exception {
        service.switchCacheFile("one", false);
        service.setItemStatus("song", Status.DOWNLOADED);
        service.onStartCommand(new Intent(SAVE_CACHE), 0, 2);
        AudioCacheExample.runStartedServices();
        service.onStartCommand(new Intent(SAVE_CACHE).putExtra(EXTRA + "FILENAME", "two"), 0, 3);
        AudioCacheExample.runStartedServices();
        // Nothing changed since the previous save, so this ONLY_IF_CHANGED request starts no
        // further service, as the null check on the next line shows.
        service.onStartCommand(new Intent(SAVE_CACHE).putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 4);
        assertNull(shadowOf(application).getNextStartedService());
        assertEquals("one", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("two", received("SAVED").get(1).getStringExtra(EXTRA + "FILENAME"));

        // A second service instance reads the file named two back, which shows that the save wrote
        // the DOWNLOADED status of song.
        AudioCacheService.registerCache("two", null);
        AudioCacheService fresh = AudioCacheExample.start();
        fresh.switchCacheFile("two", false);
        AudioCacheExample.runStartedServices();
        assertEquals(Status.DOWNLOADED, fresh.getItem("song").status);
    }

    @Test
    public void switchingToASavedFileMergesItsEntriesAndMissingOrBadFilesAreErrors() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setFlag("old", true);
        saved.setPath("old", "/cache/old.mp3");
        saved.save(application.getFileStreamPath("list"));
        service.switchCacheFile("list", false);
        service.setItemStatus("new", Status.QUEUED);
        AudioCacheExample.runStartedServices();
        assertTrue(service.isCached("old"));
        assertEquals("/cache/old.mp3", service.getFilePath("old"));
        assertTrue(service.hasItem("new"));
        assertEquals("list", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));

        // Reloading the current list file gives a second LOADED broadcast and still keeps both the
        // saved old entry and the unsaved new one.
        service.onStartCommand(new Intent("com.welrimex.AudioCache.action.LOAD_CACHE"), 0, 2);
        AudioCacheExample.runStartedServices();
        assertEquals(2, received("LOADED").size());
        assertTrue(service.isCached("old") && service.hasItem("new"));

        service.switchCacheFile("nothing", false);
        AudioCacheExample.runStartedServices();
        assertEquals(1, received("ERROR").size());
        // A file holding only an opening brace cannot be parsed, which gives the second ERROR. The
        // service is then left without the old entry from list.
        try (FileOutputStream out = application.openFileOutput("bad", 0)) { out.write("{".getBytes()); }
        service.switchCacheFile("bad", false);
        AudioCacheExample.runStartedServices();
        assertEquals(2, received("ERROR").size());
        assertFalse(service.hasItem("old"));
    }

    @Test
    public void mergeAndDeleteJoinsAnOldFileToTheCurrentCache() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFlag("old", true);
        old.save(application.getFileStreamPath("old"));
        service.switchCacheFile("current", false);
        service.setItemStatus("mine", Status.QUEUED);
        // The loader is started directly with MERGE_AND_DELETE, so the entries of old join the
        // current cache and the file itself is removed. idleUntil waits for that deletion before
        // anything is checked.
        application.startService(new Intent(application, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        AudioCacheExample.runStartedServices();
        idleUntil(() -> !application.getFileStreamPath("old").exists());

        assertTrue(AudioCacheService.isNotFound(application, "old"));
        assertTrue(service.isCached("old") && service.hasItem("mine"));
        assertEquals("old", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // Saving afterwards writes the merged map into current, so a reload finds both old and
        // mine.
        service.onStartCommand(new Intent(SAVE_CACHE), 0, 2);
        AudioCacheExample.runStartedServices();
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.load(application.getFileStreamPath("current"));
        assertTrue(current.contains("old") && current.has("mine"));
    }
}
