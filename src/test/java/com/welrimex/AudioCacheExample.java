/*
 * Drives the cache end to end by doing Android's part by hand. start builds and binds the service,
 * run sends DOWNLOAD intents straight to onStartCommand, and runStartedServices creates each
 * service that those requests queue. It keeps pumping the main looper so AsyncTask results and
 * local broadcasts are delivered. AudioCacheTestBase reuses listen and the other helpers.
 */
package com.welrimex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: Robolectric is the Android host here, and this class does the host's part. It starts
 * AudioCacheService, binds to it, switches it to the cache file named by -Dcache, downloads each
 * URL of -Durls (comma separated), then starts each service that the code asks for until no work
 * is left, printing every AudioCache broadcast and at last each URL's status and file. Run it
 * with the README's start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
    /**
     * Suffixes of the AudioCache broadcast actions; the helper services broadcast under their own
     * prefixes, so those broadcasts are not printed.
     */
    static final String[] BROADCASTS = { "DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE",
            "ERROR", "LOADED", "SAVED", "CANCELLED", "STATUS_CHANGE" };

    @Test
    public void run() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println(intent.getAction() + " " + intent.getExtras());
            }
        });

        AudioCacheService service = start();
        service.switchCacheFile(System.getProperty("cache"), false);
        // -Durls is required: without it getProperty returns null and split throws.
        String[] urls = System.getProperty("urls").split(",");
        for (String url : urls) {
            // This calls onStartCommand directly with start id 0 rather than through startService,
            // so only the services that requests start pass through the queue below.
            service.onStartCommand(new Intent("com.welrimex.AudioCache.action.DOWNLOAD")
                    .putExtra("com.welrimex.extra.FROM_URI", url), 0, 0);
        }
        runStartedServices();
        for (String url : urls) {
            // A URL with no file prints an empty path and 0 bytes, since length() is 0 for a file
            // that does not exist.
            String path = service.getFilePath(url);
            System.out.println(url + ": " + service.getItem(url).status + " " + path + " (" + new File(path).length() + " bytes)");
        }
    }

    /** Registers the receiver for every com.welrimex.AudioCache.broadcast.* broadcast. */
    static void listen(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        // The filter lists CATEGORY_DEFAULT because TaskService.broadcast adds it, and an intent
        // matches only when the filter has each of its categories.
        for (String name : BROADCASTS) { filter.addAction("com.welrimex.AudioCache.broadcast." + name); }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    /** Starts AudioCacheService with its START intent and binds to it, as Android does. */
    @SuppressWarnings("unchecked")
    static AudioCacheService start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class)
                .setAction("com.welrimex.AudioCache.action.START");
        // create runs onCreate, and startCommand runs onStartCommand with flags 0 and start id 1,
        // as a real start would.
        Service service = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
        return ((ServiceBinder<AudioCacheService>) service.onBind(intent)).getService();
    }

    /** Starts each service that the code asked for, as Android does, until no work is left. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        List<Service> running = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            // Runs queued main-thread work first: AsyncTask results, broadcasts, and any
            // startService calls they make.
            shadowOf(Looper.getMainLooper()).idle();
            // Each startService call is queued with an intent that names the class to build, and
            // the loop drains them all before it looks for stopped services.
            Intent next = shadowOf(application).getNextStartedService();
            if (next != null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                running.add(Robolectric.buildService(type, next).create().startCommand(0, 1).get());
                continue;
            }
            // A TaskService stops itself when its last task ends; a service that never does stays
            // here until the deadline.
            running.removeIf(service -> shadowOf(service).isStoppedBySelf());
            if (running.isEmpty()) { return; }
            // Background workers keep running meanwhile; the sleep gives them time before the
            // looper is idled again.
            Thread.sleep(10);
        }
        throw new AssertionError("Work still runs: " + running);
    }
}
