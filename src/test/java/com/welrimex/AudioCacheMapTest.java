/*
 * Checks AudioCacheMap's eviction order and its merge rule on a plain map, without the service.
 */
package com.welrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrimex.CacheItem.Status;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheMapTest extends AudioCacheTestBase {
    @Test
    public void mapOverItsSizeDeletesTheLeastRecentlyUsedFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteCallback() {
            @Override
            public void onDeleted(String fromUri, String toPath, boolean success) { deleted.add(fromUri + " " + success); }
        });
        List<File> files = new ArrayList<>();
        // Trace with maxFiles 2: after a and b the order is b, a, because getItem touches a;
        // putting c makes three entries, so b, the eldest, is dropped and its file deleted.
        for (String key : List.of("a", "b", "c")) {
            File file = new File(map.getTempPath("http://host/" + key + ".mp3"));
            file.getParentFile().mkdirs();
            file.createNewFile();
            files.add(file);
            map.setPath(key, file.getPath());
            map.getItem("a");
        }
        // The deletion result comes back through onPostExecute, so the main looper must run before
        // deleted fills.
        idleUntil(() -> !deleted.isEmpty());

        assertEquals(List.of("b true"), deleted);
        assertFalse(files.get(1).exists());
        assertTrue(map.has("a") && map.has("c") && !map.has("b"));
    }

    @Test
    public void mergeKeepsTheOtherMapsEntryForAKeyInBoth() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        map.setStatus("both", Status.ERROR);
        map.setStatus("mine", Status.QUEUED);
        other.setStatus("both", Status.DOWNLOADED);
        // The entries of both maps are kept: both takes the other map's DOWNLOADED, and mine stays
        // QUEUED.
        map.mergeFrom(other);

        assertEquals(Status.DOWNLOADED, map.getItem("both").status);
        assertEquals(Status.QUEUED, map.getItem("mine").status);
    }
}
