/*
 * Gives each subclass's onStartCommand one helper. run wraps a Callable in an AsyncTask on the
 * thread pool, tracks it in tasks, and on the main thread broadcasts the result word under the
 * subclass's prefix. The task set is changed only from onStartCommand and main-thread callbacks,
 * and stopSelf follows the last finish.
 */
package com.welrimex;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The base of the helper services: each start request runs its work off the main thread and
 * reports the result by a local broadcast. The service stops itself once no work is left, and
 * work that is still running when it is destroyed is cancelled.
 */
public abstract class TaskService extends Service {
    /**
     * Holds every task that has not finished; when it is empty, the service can stop.
     */
    private final Set<AsyncTask<Void, Void, String>> tasks = new HashSet<>();

    /**
     * Runs the work, then broadcasts prefix plus the action it returns, with the request's extras:
     * ERROR with an ERROR_MESSAGE when it throws, CANCELLED when it returns null or is cancelled
     * before it ends.
     */
    void run(final Intent request, final String prefix, final Callable<String> work) {
        // This is a copy, so the ERROR_MESSAGE added on failure does not touch the request intent.
        final Intent extras = new Intent().putExtras(request);
        // THREAD_POOL_EXECUTOR lets the tasks of several starts run in parallel rather than one
        // after another.
        tasks.add(new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... none) {
                try {
                    return work.call();
                } catch (Exception e) {
                    extras.putExtra("com.welrimex.extra.ERROR_MESSAGE", e.toString());
                    return "ERROR";
                }
            }

            @Override
            protected void onPostExecute(String action) { finish(action); }

            @Override
            protected void onCancelled(String action) { finish(action); }

            private void finish(String action) {
                broadcast(prefix + ((action != null) ? action : "CANCELLED"), extras);
                tasks.remove(this);
                // The last task to finish stops the service.
                if (tasks.isEmpty()) { stopSelf(); }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
    }

    /** Sends a local broadcast of the action with the given extras. */
    void broadcast(String action, Intent extras) {
        // Receivers must list CATEGORY_DEFAULT in their filters, because every broadcast carries
        // it.
        Intent intent = new Intent(action).putExtras(extras).addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Runs the service in the foreground, under the given notification id. */
    void showForeground(int id) {
        startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    public void onDestroy() {
        // cancel(true) interrupts each worker thread; the results still arrive through
        // onCancelled.
        for (AsyncTask<Void, Void, String> task : tasks) { task.cancel(true); }
        super.onDestroy();
    }

    /**
     * Started only, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
