/*
 * Runs at most one hub search at a time. search claims the searching flag, asks
 * NativeConnectionManager for system data, and gives it a task that clears the flag.
 */
package com.renrilin.advantage;

import android.content.Context;

import com.renrilin.advantage.manager.NativeConnectionManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Looks for the hub on the local network at the address the settings give (HubSettings): a hub
 * that answers is added to AppState.systems and systemDataUpdate is broadcast.
 */
public class LocalHubFinder {
    /** True while a search runs. */
    public static final AtomicBoolean searching = new AtomicBoolean(false);

    /** Starts a search unless one is running. */
    public static void search(Context context) {
        // compareAndSet lets only one caller move the flag from false to true; a call made while a
        // search runs does nothing.
        if (searching.compareAndSet(false, true)) {
            NativeConnectionManager hub = NativeConnectionManager.getInstance();
            hub.requestSystemData(context);
            hub.run(new Runnable() {
                @Override
                public void run() {
                    // Until this task runs the flag stays set, and every further search call is
                    // ignored.
                    searching.set(false);
                }
            });
        }
    }
}
