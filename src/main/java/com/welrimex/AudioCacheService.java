package com.welrimex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.welrimex.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A foreground service that owns the current AudioCacheMap. It starts downloads, saves and loads
 * through separate services and follows their results via local broadcasts. activeDownloads and
 * pendingUrls decide when it saves and leaves foreground mode. savingFileName and loadingFileName
 * drop repeated requests for a file already being saved or loaded.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Every {@link AudioCacheMap} instance known to the service, keyed by the cache file name, so
     * that {@link AudioCacheSaver} and other components can find the right cache map by its file
     * name.
     */
    private static Map<String, AudioCacheMap> cachesByKey;

    /** The name of the current cache file. */
    String currentFileName = "";
    /** A cache file name that is loaded once the running save operation has finished. */
    private String pendingFileName = "";

    /** The audio file URLs whose downloads were started and have not finished yet. */
    private Set<String> pendingUrls;
    /** Tracks the number of active downloads, to avoid stopping the service too early. */
    private int activeDownloads;
    /**
     * Time of the last change to the cache map. If it is newer than lastSaveTime, the cache has
     * unsaved changes.
     */
    private long lastChangeTime;
    /** Start time of the last {@link AudioCacheSaver} run that finished successfully. */
    private long lastSaveTime;
    /** Time at which the running {@link AudioCacheSaver} run was started. */
    private long saveStartTime;

    /** The name of the cache file that is currently being saved to. */
    private String savingFileName;
    /** The name of the cache file that is currently being loaded. */
    private String loadingFileName;
    /** A local instance of {@link LocalBroadcastManager}, for broadcast events. */
    LocalBroadcastManager localBroadcaster;

    /** A reference to the {@link FileDownloaderReceiver} instance that listens for downloads. */
    private FileDownloaderReceiver downloaderReceiver;
    /** A reference to the {@link AudioCacheSaverReceiver} instance that listens for saves. */
    private AudioCacheSaverReceiver saverReceiver;
    /** A reference to the {@link AudioCacheLoaderReceiver} instance that listens for loads. */
    private AudioCacheLoaderReceiver loaderReceiver;
    /** A reference to the {@link AudioCacheUpdaterReceiver} instance that listens for updater results. */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /** An optional external callback that gets notified on state changes, if set. */
    private StatusListener externalListener;
    /** The Android system notification manager. */
    private NotificationManager notificationManager;
    /** The notification builder used to re-use the download notification. */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * A callback that gets passed to the current {@link AudioCacheMap}. It is invoked by the
     * {@link AudioCacheMap} with the result of deleting a file from storage.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        /** Broadcasts the result of the deletion. */
        @Override
        public void onDeleted(final String fromUri, final String toPath, final boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /** A reference to the {@link AudioCacheMap} managed by the service. */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /** The default size (in number of files) of the cache map. */
    static int defaultCacheSize() { return 1024; }

    /**
     * A receiver class that listens for intent broadcasts to await change of state signals from
     * {@link FileDownloader}.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            String fileName = intent.getStringExtra("com.welrimex.extra.AUDIO_CACHE_FILENAME");
            // A missing file name never counts as current. Downloads tagged with an older cache
            // file are still handled below when their URL is in the current map.
            boolean current = (fileName != null && fileName.equals(currentFileName));

            if ("com.welrimex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.welrimex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.has(fromUri))) {
                    final String toPath = intent.getStringExtra("com.welrimex.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, Status.DOWNLOADING);
                    // URLs are recorded as pending here too, so downloads started outside
                    // downloadFile are tracked; the set ignores duplicates.
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.welrimex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.welrimex.extra.FROM_URI");
                boolean queued = false;
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.has(fromUri)) {
                        final String toPath = intent.getStringExtra("com.welrimex.extra.TO_PATH");
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.welrimex.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.welrimex.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {}
                            }
                        }

                        // Only finish the download if it belongs to the current cache or is
                        // tracked as pending by this service.
                        queued = !current && !isPending(fromUri);
                        // isPending must be read before this removal, because the line above
                        // depends on it. If the URL were removed first, every download of another
                        // cache file would count as queued and skip the countdown.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (!queued) {
                            // The counter is clamped at zero so surplus completions cannot make it
                            // negative. Reaching zero starts a save of unsaved changes, and
                            // stopForeground(true) also removes the download notification.
                            if ((--activeDownloads) <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // If the file belongs to another cache, let AudioCacheUpdater record it there.
                    if (!current) {
                        // Downloads tagged with another cache file are handed to
                        // AudioCacheUpdater, even when the URL is also in the current map. Its
                        // SAVED, CANCELLED or ERROR broadcast comes back to
                        // AudioCacheUpdaterReceiver.
                        String toPath = intent.getStringExtra("com.welrimex.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.welrimex.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // The downloader's extras are copied first, so the three explicit
                            // puts below override any keys of the same name.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.welrimex.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.welrimex.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.welrimex.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.welrimex.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.welrimex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.has(fromUri))) {
                    long progress = intent.getLongExtra("com.welrimex.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.welrimex.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.welrimex.extra.TO_PATH");
                    String displayName = "";
                    if (toPath != null) {
                        // The display name is the last path segment, split on '/' or, if there is
                        // none, on '\\'. For example, "/cache/a/song.mp3" gives "song.mp3"; a path
                        // without separators is used whole.
                        int start = toPath.lastIndexOf('/');
                        if (start < 0) { start = toPath.lastIndexOf('\\'); }
                        displayName = (start >= 0) ? toPath.substring(start + 1) : toPath;
                    }

                    // The builder is reused, so the text and progress set here stay on it for the
                    // next notification. Both byte counts default to 0 when the extras are
                    // missing.
                    Notification notification = buildNotification()
                            .setContentText(displayName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Posting under the foreground notification's id replaces that notification
                    // instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.welrimex.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.welrimex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.has(fromUri))) {
                    cacheMap.setStatus(fromUri, Status.CANCELLED);
                    // The status is updated for any URL known to the map. The counter is lowered
                    // only for downloads of the current cache file or ones tracked as pending.
                    if (current || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if ((--activeDownloads) <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.welrimex.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.welrimex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.has(fromUri))) {
                    cacheMap.setStatus(fromUri, Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.welrimex.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (current || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if ((--activeDownloads) <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A receiver class that listens for intent broadcasts to await change of state signals from
     * {@link AudioCacheSaver}.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.welrimex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.welrimex.extra.FILENAME");
                // Broadcasts for any file other than the one this service is saving are ignored,
                // so saves started elsewhere change nothing here.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime moves only on success. After a cancelled or failed save,
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // A load deferred behind the save starts once the save is over, whether it
                    // succeeded, was cancelled or failed.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.welrimex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.welrimex.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.welrimex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.welrimex.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A receiver class that listens for intent broadcasts to await change of state signals from
     * {@link AudioCacheUpdater}.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.welrimex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.welrimex.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.welrimex.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.welrimex.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.welrimex.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {}
                        }
                    }

                    // A URL is counted down at most once. If FileDownloaderReceiver has already
                    // counted it, it is gone from pendingUrls, and this path only repeats the
                    // DOWNLOADED broadcast.
                    if (isPending(fromUri)) {
                        // if pending, broadcast the DOWNLOADED event and update the counter
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if ((--activeDownloads) <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // if not pending, only broadcast the DOWNLOADED event.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            if ("com.welrimex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.welrimex.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        // if pending, simply update counter without broadcasting DOWNLOADED event
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if ((--activeDownloads) <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.welrimex.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.welrimex.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        // if pending, simply update counter without broadcasting DOWNLOADED event
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if ((--activeDownloads) <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A receiver class that listens for intent broadcasts to await state change signals from
     * {@link AudioCacheLoader}.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.welrimex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.welrimex.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.welrimex.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // Merge data into current cache, and delete source file that was loaded.
                        boolean deleted = false;
                        // Merge-and-delete only applies to a file other than the current one. The
                        // current map's entries are merged into the loaded map, which then becomes
                        // the current map under currentFileName. The loaded file is deleted,
                        // marked not found and dropped from the registry.
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap otherCacheMap = getCache(fileName);
                            if (otherCacheMap != null) {
                                otherCacheMap.deleteCallback = deleteCallback;
                                otherCacheMap.statusCallback = statusCallback;
                                if (otherCacheMap != cacheMap && cacheMap != null) {
                                    otherCacheMap.mergeFrom(cacheMap);
                                }
                                cacheMap = otherCacheMap;
                                registerCache(currentFileName, cacheMap);
                                // Delete old cache file
                                File file = getFileStreamPath(fileName);
                                String oldFilePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The deletion runs asynchronously and its result is ignored.
                                    // The not-found mark below is written whether or not the file
                                    // is removed.
                                    new FileDeleter(new FileDeleter.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // The result is not used.
                                        }
                                    }).execute(oldFilePath);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (cachesByKey != null) {
                                    cachesByKey.remove(fileName);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Marking a change makes the next saveIfChanged write the merged map
                            // to currentFileName.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Switch to the loaded cache, merging in the current entries
                        if (!fileName.equals(currentFileName) && !fileName.equals(loadingFileName)) {
                            // Only a load of the current file or of the file this service is
                            // loading is applied; loaded results for any other name are dropped.
                            return;
                        }
                        // With merge set, the entries of the map in use are merged into the loaded
                        // map before it replaces it.
                        switchCacheFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            if ("com.welrimex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.welrimex.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            if ("com.welrimex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.welrimex.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("com.welrimex.extra.MERGE_AND_DELETE", false);
                // For merge-and-delete loads, a missing file is only marked not found, and no
                // error is broadcast.
                if (isMergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.welrimex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.welrimex.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("com.welrimex.extra.MERGE_AND_DELETE", false);
                // Errors of merge-and-delete loads are dropped without any broadcast.
                if (!isMergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    // -- INSTANCIING & HELPERS -----------------------------------------------------------------

    public static void registerCache(String key, AudioCacheMap cache) {
        // Null or empty keys are ignored, so no map is ever registered under an empty name.
        if (key == null || key.length() <= 0) return;
        // The registry is created lazily and is static, so it is shared by all service instances
        // in the process. ConcurrentHashMap rejects null values, which is why a null cache removes
        // the entry instead.
        if (cachesByKey == null) { cachesByKey = new ConcurrentHashMap<>(); }
        if (cache != null) {
            cachesByKey.put(key, cache);
        } else {
            cachesByKey.remove(key);
        }
    }

    public static AudioCacheMap getCache(String key) {
        if (key == null || key.length() <= 0) return null;
        return (cachesByKey != null) ? cachesByKey.get(key) : null;
    }

    static boolean isNotFound(final Context context, final String key) {
        // Empty keys are never marked, so they always read as found. Flags live in the
        // "AudioCacheService" preferences under "notfound_" plus the key.
        if (key.length() <= 0) return false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        return (prefs != null) && prefs.getBoolean("notfound_" + key, false);
    }

    private static void markNotFound(final Context context, final String key) {
        if (key == null || key.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // apply writes to disk asynchronously, but the new value is visible to isNotFound
                // at once.
                editor.putBoolean("notfound_" + key, true);
                editor.apply();
            }
        }
    }

    private boolean hasUnsavedChanges() {
        // The comparison is strictly greater. A change stamped in the same millisecond as the save
        // start, e.g. both at 1000, counts as saved.
        return (lastChangeTime > lastSaveTime);
    }

    void saveCache(final String fileName) {
        saveCache(fileName, cacheMap);
    }

    private void saveCache(final String fileName, final AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0 || map == null) return;
        // Only one save per file name runs at a time. A repeat request while that save is in
        // flight is dropped, not queued.
        if (fileName.equals(savingFileName)) {
            return;
        }

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);

        // The map is registered under the file name before the saver starts, so AudioCacheSaver
        // can find it with getCache.
        registerCache(fileName, map);
        saverIntent.putExtra("com.welrimex.extra.FILENAME", fileName);
        // savingFileName is set before the saver starts, so the saver's result broadcast matches
        // it.
        savingFileName = fileName;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saverIntent);
    }

    void loadCache(final String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        // A second request for the file already loading is dropped until the loader reports back
        // for that name.
        if (fileName.equals(loadingFileName)) { return; }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.welrimex.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(loaderIntent);

        // Clear pendingFileName if it is the file that is being loaded now.
        if (fileName.equals(pendingFileName)) { pendingFileName = ""; }
    }

    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPending(String url) {
        // pendingUrls is either null or non-empty. It is created on the first add and reset to
        // null whenever its last URL is removed, so isPending treats null as empty.
        if (pendingUrls == null) { pendingUrls = new ArraySet<>(); }
        pendingUrls.add(url);
    }

    boolean isPending(String url) {
        return (pendingUrls != null) && (url != null) && pendingUrls.contains(url);
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFileName, cacheMap);
        }
    }

    // -- API METHODS - SERVICE INTERFACE -------------------------------------------------------

    public void updateProgress(String key, int value) {
        if (cacheMap != null) { cacheMap.setProgress(key, value); }
    }

    public void updateProgressState(String key, int value, Status state) {
        if (cacheMap != null) { cacheMap.setProgressState(key, value, state); }
    }

    public void setItemStatus(String key, Status status) {
        if (cacheMap != null) { cacheMap.setStatus(key, status); }
    }

    public void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) { cacheMap.setFlag(key, flag); }
    }

    public void setStatusListener(StatusListener listener) {
        externalListener = listener;
    }

    public CacheItem getItem(String key) {
        // cacheMap is null only after onDestroy. These accessors then return empty values instead
        // of failing.
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public boolean hasItem(String key) {
        return (cacheMap != null && cacheMap.has(key));
    }

    public boolean isCached(String key) {
        return (cacheMap != null && cacheMap.contains(key));
    }

    public String getFilePath(final String key) {
        return (cacheMap != null) ? cacheMap.getFilePath(key) : "";
    }

    public String getItemDirectory(final String key) {
        return (cacheMap != null) ? cacheMap.getItemDirectory(key) : "";
    }

    public String getCacheDirectory() {
        return (cacheMap != null) ? cacheMap.getCacheDir() : "";
    }

    void switchCacheFile(final String fileName, final boolean merge) {
        AudioCacheMap map = getCache(fileName);
        // Without a registered map, a fresh empty map becomes current at once and a load is
        // started. The merge flag has no effect in this branch.
        if (map == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cacheMap.statusCallback = statusCallback;
            registerCache(fileName, cacheMap);
            loadCache(fileName);
        } else {
            // Rebinding the callbacks makes status changes and deletions of the reused map reach
            // this service.
            map.deleteCallback = deleteCallback;
            map.statusCallback = statusCallback;
            if (merge && (cacheMap != null && map != cacheMap)) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    public boolean deleteCachedFile(final String fromUri) {
        if (cacheMap == null) return false;
        if (fromUri == null || fromUri.length() <= 0) { return false; }
        if (!StorageState.isAvailable()) { return false; }
        if (!cacheMap.contains(fromUri)) { return false; }
        final String path = cacheMap.getFilePath(fromUri);
        // An entry with no path counts as deleted and returns true without changing the entry.
        if (path == null || path.length() <= 0) { return true; }
        // A missing file is treated as already deleted. The entry is reset and true returned, with
        // no DELETED broadcast.
        if (!(new File(path).exists())) {
            // Nothing to delete...
            cacheMap.setFlag(fromUri, false);
            cacheMap.setStatus(fromUri, Status.READY);
            return true;
        }
        // Deletion is asynchronous, so true only means it was started. The outcome arrives later
        // as a DELETED or error broadcast.
        new FileDeleter(new FileDeleter.DeleteResultListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    cacheMap.setFlag(fromUri, false);
                    cacheMap.setStatus(fromUri, Status.READY);
                    broadcastDeleted(fromUri, path);
                } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            }
        }).execute(path);

        return true;
    }

    public boolean downloadFile(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL that is already pending returns true without raising activeDownloads or touching
        // the notification.
        if (isPending(fromUri)) {
            return true;
        }

        // Bring service into foreground mode - or reset notification
        Notification notification = buildNotification()
                .setContentText("")
                .build();
        showForeground(notification);

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) { return downloadNotStarted(false); }
        // Without overwrite, an entry whose file exists is set READY and reported as
        // ALREADY_IN_CACHE instead of being downloaded again.
        if (!overwrite) {
            if (cacheMap.contains(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, Status.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return downloadNotStarted(true);
                }
            }
        }

        if (StorageState.isAvailable()) {
            cacheMap.setStatus(fromUri, Status.QUEUED);

            // The cache directory is created before the download starts; mkdirs does nothing if it
            // already exists.
            new File(cacheMap.getCacheDir()).mkdirs();
            String tempPath = cacheMap.getTempPath(fromUri);
            cacheMap.setPath(fromUri, tempPath);

            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.welrimex.extra.FROM_URI", fromUri);
            // TO_PATH is read from the map after setPath has recorded the temp path.
            downloadIntent.putExtra("com.welrimex.extra.TO_PATH", cacheMap.getFilePath(fromUri));
            downloadIntent.putExtra("com.welrimex.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.welrimex.extra.AUTOPLAY", autoplay);
            // The current cache file name travels with the download. After a cache switch,
            // FileDownloaderReceiver uses it to tell whether the result belongs to the map in use.
            downloadIntent.putExtra("com.welrimex.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloadIntent.putExtra("com.welrimex.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloadIntent.putExtra("com.welrimex.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The overwrite decision is made above, so the downloader is always told not to
            // overwrite.
            downloadIntent.putExtra("com.welrimex.extra.OVERWRITE", false);
            ArrayList<String> invalidMimeTypes = new ArrayList<>();
            invalidMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.welrimex.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
            startService(downloadIntent);
            // The URL is marked pending only after the downloader has been started. When storage
            // is unavailable the method returns false and leaves it unmarked.
            addPending(fromUri);
            return true;
        }
        return downloadNotStarted(false);
    }

    /** Lowers the count that showForeground raised for a downloadFile call that started nothing. */
    private boolean downloadNotStarted(boolean result) {
        if ((--activeDownloads) <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return result;
    }

    public boolean enqueueDownload(final String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    // -- LIFECYCLE -----------------------------------------------------------------------------

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On Android O and later the channel must exist before startForeground posts to it. Its id
        // matches the one used in buildNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create a fallback cache map with an empty dataset, in case we haven't yet been told
        // by the activity which file to load.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        // Field initializers run in textual order. deleteCallback is declared above cacheMap, so
        // it is non-null when passed to the constructor. statusCallback is declared further down
        // and has to be attached here.
        cacheMap.statusCallback = statusCallback;

        // Download progress callback receiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welrimex.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.welrimex.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.welrimex.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.welrimex.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.welrimex.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcaster.registerReceiver(downloaderReceiver, filter);
        }

        // Audio cache saver callback receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welrimex.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.welrimex.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.welrimex.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcaster.registerReceiver(saverReceiver, filter);
            // No save or load is in flight right after creation, so the tracking names start
            // empty.
            savingFileName = "";
        }

        // Audio cache loader callback receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welrimex.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.welrimex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.welrimex.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.welrimex.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcaster.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        // Audio cache updater callback receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welrimex.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.welrimex.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.welrimex.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // CLEAN UP...
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFileName is cleared before the saveIfChanged call below. Otherwise a save of
            // the same file still in flight would block this final save. That save's result is
            // never received, since the saver receiver is unregistered first.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            // The map stays reachable through the static cachesByKey registry after the service is
            // gone. Its callbacks are cleared so it stops calling into this instance.
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // -- BROADCASTS ----------------------------------------------------------------------------

    private void showForeground(Notification notification) {
        // Every downloadFile call that passes the pending check lands here, before its arguments
        // are checked. A call that starts no download lowers activeDownloads again at once, and
        // each completion path lowers it for a started one. At zero the service saves and leaves
        // foreground mode.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Broadcasts the STATUS_CHANGE event.
     * @param key The key of the item whose status changed.
     * @param status The new status of the item.
     */
    private void broadcastStatusChange(final String key, final Status status) {
        Intent intent = new Intent();
        intent.setAction("com.welrimex.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the enum constant's name, so renaming a Status constant changes the
        // broadcast value.
        intent.putExtra("com.welrimex.extra.STATUS", status.name());
        intent.putExtra("com.welrimex.extra.FILE", key);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts the DOWNLOADING event.
     * @param fromUri The URI the file is downloaded from, for identification.
     * @param toPath The (local) path the file is downloaded to, for data source.
     */
    void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.welrimex.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welrimex.extra.FROM_URI", fromUri);
        intent.putExtra("com.welrimex.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts the DOWNLOADED event.
     * @param fromUri The URI the file is downloaded from, for identification.
     * @param toPath The (local) path the file is downloaded to, for data source.
     */
    void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.welrimex.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welrimex.extra.FROM_URI", fromUri);
        intent.putExtra("com.welrimex.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts the DELETED event.
     * @param fromUri The URI of the file which was removed from storage, for identification.
     * @param toPath The (local) path of the file that was deleted, if any.
     */
    void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.welrimex.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welrimex.extra.FROM_URI", fromUri);
        intent.putExtra("com.welrimex.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts the ALREADY IN CACHE event for a given file.
     * @param fromUri The URI the file is downloaded from, for identification.
     * @param toPath The (local) path the file is downloaded to, for data source.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.welrimex.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welrimex.extra.FROM_URI", fromUri);
        intent.putExtra("com.welrimex.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts the error event.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.welrimex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welrimex.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts the file-loaded state change event.
     * @param fileName The name of the cache file that was loaded.
     */
    void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.welrimex.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welrimex.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts the file-saved state change event.
     * @param fileName The name of the cache file that was saved.
     */
    void broadcastSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.welrimex.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welrimex.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts the cancelled event of a cache file save or load.
     * @param fileName The name of the cache file.
     */
    void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.welrimex.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welrimex.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error event for a given file, with a message.
     * @param fromUri The URI the file is downloaded from, for identification.
     * @param msg The message detailing the error.
     */
    void broadcastErrorMessage(final String fromUri, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.welrimex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welrimex.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.welrimex.extra.FILE", fromUri);
        localBroadcaster.sendBroadcast(intent);
    }

    // -- CALLBACKS -----------------------------------------------------------------------------

    /**
     * A callback that is invoked by {@link AudioCacheMap} to report state change events.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, Status status) {
            // Every status change reported by the map marks unsaved changes, which is what
            // saveIfChanged acts on.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalListener != null) { externalListener.onStatusChanged(key, status); }
        }
    };

    // -- INTENTS API ---------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.welrimex.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.welrimex.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.welrimex.extra.FILENAME");
            // Without FILENAME the current cache file is used. If neither is set, the request is
            // dropped.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                } else {
                    return START_NOT_STICKY;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when there are unsaved changes.
            boolean onlyIfChanged = intent.getBooleanExtra("com.welrimex.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
            return START_NOT_STICKY;
        }

        if (action.equals("com.welrimex.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.welrimex.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                } else {
                    return START_NOT_STICKY;
                }
            }
            loadCache(fileName);
            return START_NOT_STICKY;
        }

        if (action.equals("com.welrimex.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }

        // Start a download
        if (action.equals("com.welrimex.AudioCache.action.DOWNLOAD")) {
            final String fromUri      = intent.getStringExtra("com.welrimex.extra.FROM_URI");
            boolean      overwrite    = intent.getBooleanExtra("com.welrimex.extra.OVERWRITE", false);
            boolean      autoplay     = intent.getBooleanExtra("com.welrimex.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.welrimex.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }

        // Delete file from cache storage
        if (action.equals("com.welrimex.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.welrimex.extra.FROM_URI");
            if (fromUri == null || fromUri.length() <= 0) { return START_NOT_STICKY; }
            deleteCachedFile(fromUri);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    // -- SERVICE BINDING -----------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
    }

}
