/*
 * Saves a shared cache map on a background task that TaskService.run reports by broadcast, keeping
 * the service in the foreground while it works.
 */
package com.welrimex;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.util.concurrent.Callable;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, and
 * broadcasts SAVED, ERROR or CANCELLED.
 */
public class AudioCacheSaver extends TaskService {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForeground(2);
        final String fileName = intent.getStringExtra("com.welrimex.extra.FILENAME");
        // The map is looked up now, on the main thread, before the work runs; when none is
        // registered the work throws, so the result is ERROR, not FILE_NOT_FOUND.
        final AudioCacheMap map = AudioCacheService.getCache(fileName);
        run(intent, "com.welrimex.AudioCacheSaver.broadcast.", new Callable<String>() {
            @Override
            public String call() throws Exception {
                if (map == null) { throw new FileNotFoundException("No cache map named " + fileName); }
                map.save(getFileStreamPath(fileName));
                return "SAVED";
            }
        });
        return START_NOT_STICKY;
    }
}
