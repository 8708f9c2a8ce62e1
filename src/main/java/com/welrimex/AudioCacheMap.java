/*
 * Keeps per-URL download records in an access-ordered LinkedHashMap whose eviction hook deletes
 * the dropped entry's file through FileDeleter and reports it to deleteCallback. Every lookup
 * through get, and so contains, getItem and every setter, makes the key the most recently used;
 * has does not. Setters create a missing entry, so any write can evict another one. save and load
 * write and read a JSON array in eldest-first order, so a reload keeps the recency order.
 */
package com.welrimex;

import android.net.Uri;
import android.os.Environment;
import android.util.AtomicFile;

import com.welrimex.CacheItem.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps keys (audio file URLs) to {@link CacheItem}s, most recently used last. It holds at most
 * maxFiles entries: adding one more drops the least recently used entry and deletes its file.
 */
public class AudioCacheMap {
    /** Gets the result of deleting the file of a dropped entry. */
    public interface DeleteCallback {
        /**
         * key is the dropped entry's key and toPath its file; success is true when the file is
         * gone afterwards.
         */
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /** A map that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Notified when an item's status changes. */
    StatusListener statusCallback;
    /** Notified when the file of a dropped entry has been deleted. */
    DeleteCallback deleteCallback;

    private final int maxFiles;
    /**
     * The true third argument orders entries by access rather than by insertion; removeEldestEntry
     * runs after each put of a new key.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Example with maxFiles 2: putting a third key makes size 3, so the eldest entry is
            // dropped and its file deleted; at most one entry goes per put.
            if (size() <= maxFiles) return false;
            deleteFile(eldest.getKey(), eldest.getValue().path);
            return true;
        }
    };

    /**
     * With maxFiles 0, as EMPTY has, each new entry is dropped as soon as it is put, so setters
     * keep nothing and getters return fresh empty items.
     */
    public AudioCacheMap(int maxFiles, DeleteCallback deleteCallback) {
        this.maxFiles = maxFiles;
        this.deleteCallback = deleteCallback;
    }

    private void deleteFile(final String key, final String path) {
        // An entry that never got a path owns no file, so nothing is deleted or reported.
        if (path.isEmpty()) return;
        // FileDeleter reports on the main thread, so deleteCallback runs there, after the entry
        // has already left the map.
        new FileDeleter(new FileDeleter.DeleteResultListener() {
            @Override
            public void onResult(boolean success) {
                if (deleteCallback != null) { deleteCallback.onDeleted(key, path, success); }
            }
        }).execute(path);
    }

    /** The item of the key, added when it is missing. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean has(String key) { return items.containsKey(key); }

    /** True when the key's file is cached. */
    public synchronized boolean contains(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setStatus(String key, Status status) {
        CacheItem item = item(key);
        if (item.status == status) return;
        item.status = status;
        if (statusCallback != null) { statusCallback.onStatusChanged(key, status); }
    }

    public synchronized void setFlag(String key, boolean flag) { item(key).cached = flag; }

    public synchronized void setProgress(String key, int value) { item(key).progress = value; }

    public synchronized void setProgressState(String key, int value, Status status) {
        setProgress(key, value);
        setStatus(key, status);
    }

    public synchronized void setPath(String key, String path) { item(key).path = path; }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a fresh item that is not stored, so changing it leaves the map as it
        // was.
        return (item != null) ? item : CacheItem.empty();
    }

    /** The path of the key's file, or "" when there is none. */
    public synchronized String getFilePath(String key) { return getItem(key).path; }

    /** The folder of the key's file, or "" when there is none. */
    public String getItemDirectory(String key) {
        String path = getFilePath(key);
        return path.isEmpty() ? "" : new File(path).getParent();
    }

    /** The folder on external storage that holds the cached files. */
    public String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getAbsolutePath();
    }

    /** A fresh path for the key's download: a new folder holding a file named like the URL's. */
    public String getTempPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        File dir;
        // A random folder per call keeps two downloads of same-named files apart; the loop retries
        // while the folder exists, and the folder is not created here.
        do {
            dir = new File(getCacheDir(), UUID.randomUUID().toString());
        } while (dir.exists());
        return new File(dir, (name != null) ? name : "audio").getAbsolutePath();
    }

    /** Puts the other map's entries into this one; for a key in both, the other's entry wins. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // putAll stores the other map's CacheItem objects themselves, and each key new to this map
        // can evict one eldest entry.
        synchronized (other) { items.putAll(other.items); }
    }

    /** Writes the map to the file, leaving the old file whole when that fails. */
    public synchronized void save(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                    .put("status", item.status.name()).put("cached", item.cached).put("progress", item.progress));
        }
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            // failWrite drops the partial write, so the previous file stays readable.
            atomicFile.failWrite(out);
            throw e;
        }
    }

    /** Reads the entries of a file written by {@link #save} into this map. */
    public synchronized void load(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
        // Entries are put in file order, eldest first; existing keys are replaced, and more
        // entries than maxFiles evict the eldest. A missing field or unknown status throws partway
        // and keeps the entries already read.
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = object.getString("path");
            item.status = Status.valueOf(object.getString("status"));
            item.cached = object.getBoolean("cached");
            item.progress = object.getInt("progress");
            items.put(object.getString("key"), item);
        }
    }
}
