/*
 * Runs two repeating jobs for the activity. The local poll is a task on a main-looper handler that
 * asks the hub for system data and reposts itself every ten seconds. The cloud search clears
 * cloudReady, sends the cloud request, and hands NativeConnectionManager a task that sets the
 * flag. startListening starts the poll; closeConnections stops the poll, clears cloudReady and
 * clears LocalHubFinder's searching flag.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.renrilin.advantage.manager.AwsConnectionManager;
import com.renrilin.advantage.manager.NativeConnectionManager;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The activity base: the current screen tag, and the search for systems and the polling of the
 * chosen one. The hub I/O itself is NativeConnectionManager's; the local search is LocalHubFinder's.
 */
public class AppConfig extends AppCompatActivity {

    private static final String TAG = "AppConfig";

    /** How often the hub is asked for its system data while local polling runs. */
    private static final long LOCAL_POLL_INTERVAL_MS = 10 * 1000;

    /** The tag of the screen shown in the main view. */
    public static final AtomicReference<String> currentFragmentTag = new AtomicReference<>("");

    /** The search through the cloud service has answered (phones wait for it before choosing). */
    public static volatile boolean cloudReady = false;

    /**
     * Bound to the main looper, so the poll task and its hub request call run on the UI thread.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());

    /** Searches the local network for a hub; run on its own thread. */
    protected final Runnable localSearchTask = new Runnable() {
        @Override
        public void run() {
            LocalHubFinder.search(AppConfig.this);
        }
    };

    private final Runnable localPollTask = new Runnable() {
        @Override
        public void run() {
            // The repost comes after the request, so each request is followed by a full interval.
            // Only one post is ever pending, so a single removeCallbacks ends the chain.
            AppUtils.requestSystemData(AppConfig.this);
            pollHandler.postDelayed(this, LOCAL_POLL_INTERVAL_MS);
        }
    };

    /** Asks the cloud service for the systems of this user; cloudReady is set once it has answered. */
    public static void startHttpClientSearch(Context context) {
        // Cleared before the request is sent, so a true left from an earlier search cannot be
        // taken for this one.
        cloudReady = false;
        AwsConnectionManager.getInstance().requestSystemData(context);
        NativeConnectionManager.getInstance().run(new Runnable() {
            @Override
            public void run() {
                cloudReady = true;
            }
        });
    }

    /** Polls the hub for its system data now and then every LOCAL_POLL_INTERVAL_MS. */
    public void startLocalPolling() {
        // Removing first keeps a single chain; calling this twice would otherwise double the
        // request rate.
        pollHandler.removeCallbacks(localPollTask);
        pollHandler.post(localPollTask);
    }

    public void stopLocalPolling() {
        pollHandler.removeCallbacks(localPollTask);
    }

    /** Stops the cloud search: its answer is no longer awaited. */
    public void stopClientSearch() {
        cloudReady = false;
    }

    /** Stops the local search for hubs once a system is chosen. */
    public void stopDeviceSearch() {
        LocalHubFinder.searching.set(false);
    }

    /** Follows the chosen system: keeps the hub polled. */
    public void startListening(Context context) {
        Log.d(TAG, "listening to the chosen system");
        startLocalPolling();
    }

    /** Drops the requests that are waiting. */
    public void cancelRequests() {
        // A null token removes every callback and message on the handler. Here that is the poll
        // task, so polling stops too.
        pollHandler.removeCallbacksAndMessages(null);
    }

    /** Ends the traffic with hub and cloud: no more polling or searching. */
    public void closeConnections() {
        stopLocalPolling();
        stopClientSearch();
        stopDeviceSearch();
    }
}
