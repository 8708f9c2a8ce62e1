/*
 * Loads a saved cache map on a background task and makes it shared through
 * AudioCacheService.registerCache. TaskService.run turns the word returned here, or a thrown
 * exception, into the broadcast.
 */
package com.welrimex;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.util.concurrent.Callable;

/**
 * Reads the app's private file FILENAME into a new cache map, registers it under that name, and
 * broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
 */
public class AudioCacheLoader extends TaskService {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String fileName = intent.getStringExtra("com.welrimex.extra.FILENAME");
        run(intent, "com.welrimex.AudioCacheLoader.broadcast.", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The map has no delete callback, so files of entries dropped while loading past
                // the size limit are deleted without any report.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    // A missing file ends the work with FILE_NOT_FOUND and registers nothing; any
                    // other failure, such as bad JSON, reaches run and is broadcast as ERROR.
                    map.load(getFileStreamPath(fileName));
                } catch (FileNotFoundException e) {
                    return "FILE_NOT_FOUND";
                }
                AudioCacheService.registerCache(fileName, map);
                return "LOADED";
            }
        });
        return START_NOT_STICKY;
    }
}
