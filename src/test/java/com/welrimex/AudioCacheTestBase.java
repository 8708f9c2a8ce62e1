/*
 * Gives every service test the same fixture: a fresh LocalBroadcastManager with a recording
 * receiver, a new HttpServer on a free port, and a started, bound AudioCacheService. tearDown
 * frees any slow request and stops the server. Subclasses build URLs with url and requests with
 * download, and they wait with idleUntil or AudioCacheExample.runStartedServices.
 */
package com.welrimex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts and binds AudioCacheService on mounted storage, records the AudioCache broadcasts, and
 * serves audio on 127.0.0.1: /missing.mp3 answers 404, *.html is text/html, and /slow.mp3 sends
 * half its body, then waits for {@link #release}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioCacheTestBase {
    static final String EXTRA = "com.welrimex.extra.";
    /**
     * Twenty thousand zero bytes, the body of every successful response.
     */
    static final byte[] AUDIO = new byte[20000];

    final Application application = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counted down in tearDown, so a test that leaves /slow.mp3 waiting does not hold its handler
     * thread for the full ten seconds.
     */
    final CountDownLatch release = new CountDownLatch(1);
    HttpServer server;
    AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The support library keeps one LocalBroadcastManager per process: drop the last test's.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // With the field null, the next getInstance builds a new manager that holds no earlier
        // receivers.
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheExample.listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
        });

        // Port 0 lets the system pick a free port; url reads the real one from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool, so a /slow.mp3 handler blocked in await does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.mp3")) {
                // -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The declared length is the full 20000 bytes even for /slow.mp3, so the client
                // waits for the rest instead of seeing an early end.
                exchange.sendResponseHeaders(200, AUDIO.length);
                OutputStream out = exchange.getResponseBody();
                int half = AUDIO.length / 2;
                out.write(AUDIO, 0, half);
                // Flushing gets the first 10000 bytes to the client before any wait.
                out.flush();
                try {
                    if (path.equals("/slow.mp3")) { release.await(10, TimeUnit.SECONDS); }
                    out.write(AUDIO, half, AUDIO.length - half);
                } catch (Exception ignore) {}
            }
            exchange.close();
        });
        server.start();
        // Runs after the receiver is registered, so broadcasts sent during the start are recorded.
        service = AudioCacheExample.start();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** The recorded AudioCache broadcasts of the action. */
    List<Intent> received(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.welrimex.AudioCache.broadcast." + name)) { found.add(intent); }
        }
        return found;
    }

    Intent download(String url) {
        return new Intent("com.welrimex.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
    }

    /** Runs the main looper until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after ten seconds; each round idles the looper, checks the condition, and
        // sleeps 10 ms so background threads can progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) { return; }
            if (System.currentTimeMillis() > deadline) { fail("Timed out"); }
            Thread.sleep(10);
        }
    }
}
