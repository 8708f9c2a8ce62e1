/*
 * Marks one URL as downloaded in a cache map and saves the map. It works on the registered map
 * when there is one, so that holders of that map see the change, and otherwise on a copy read from
 * the file.
 */
package com.welrimex;

import android.content.Intent;

import com.welrimex.CacheItem.Status;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.Callable;

/**
 * Records in the cache file AUDIO_CACHE_FILENAME that KEY's file is downloaded at PATH, saves
 * that file, and broadcasts SAVED, ERROR or CANCELLED.
 */
public class AudioCacheUpdater extends TaskService {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForeground(3);
        final String fileName = intent.getStringExtra("com.welrimex.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.welrimex.extra.KEY");
        final String path = intent.getStringExtra("com.welrimex.extra.PATH");
        run(intent, "com.welrimex.AudioCacheUpdater.broadcast.", new Callable<String>() {
            @Override
            public String call() throws Exception {
                File file = getFileStreamPath(fileName);
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                // With no registered map, the file is read into a fresh map that is saved but
                // never registered, so only the file holds the change.
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    try {
                        map.load(file);
                    } catch (FileNotFoundException none) {
                        // A cache without a file starts empty.
                    }
                }
                // All three fields are set before saving; the fresh map has no statusCallback, so
                // only a registered map can notify its listener.
                map.setFlag(key, true);
                map.setStatus(key, Status.DOWNLOADED);
                map.setPath(key, path);
                map.save(file);
                return "SAVED";
            }
        });
        return START_NOT_STICKY;
    }
}
