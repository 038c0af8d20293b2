/*
 * Holds the most recent system data given to store and writes it to system_store.json in the app's
 * files directory when save is called. store only marks the data as dirty, and save writes only
 * dirty data. A series of stores followed by one save therefore writes the latest data once. The
 * single instance is created lazily and dropped by clearInstance. All of these methods are
 * synchronized.
 */
package com.renrilin.advantage.manager;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.renrilin.advantage.model.SystemData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/** Keeps the system in use and writes it to the app's files (system_store.json) on save. */
public class SystemStore {
    private static final String TAG = "SystemStore";
    private static final String FILE_NAME = "system_store.json";
    /**
     * The single shared instance, created by getInstance. After clearInstance the next getInstance
     * creates a fresh, empty one.
     */
    private static SystemStore instance;

    /** A stored system is not taken up again before this time (epoch ms). */
    public static final AtomicLong holdOffUntil = new AtomicLong(0);

    private SystemData systemData;
    /**
     * Set by store and cleared only after a successful write. save therefore does nothing until
     * new data arrives.
     */
    private boolean dirty;

    public static synchronized SystemStore getInstance(Context context) {
        if (instance == null) {
            instance = new SystemStore();
        }
        return instance;
    }

    public static synchronized void clearInstance() {
        instance = null;
    }

    public synchronized void store(Context context, SystemData systemData) {
        this.systemData = systemData;
        dirty = true;
    }

    public synchronized void save(Context context) {
        // Returns without writing when nothing has changed since the last successful save, or when
        // no data has been stored yet.
        if (!dirty || systemData == null) {
            return;
        }
        File file = new File(context.getFilesDir(), FILE_NAME);
        // FileOutputStream truncates the file, so each save replaces the whole JSON document.
        // try-with-resources closes the stream on every path.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new Gson().toJson(systemData).getBytes(StandardCharsets.UTF_8));
            // Cleared only after the bytes are written. If an IOException occurs, dirty stays
            // true, the failure is only logged, and the next save tries again.
            dirty = false;
        } catch (IOException e) {
            Log.w(TAG, "Could not save " + file + ": " + e);
        }
    }
}
