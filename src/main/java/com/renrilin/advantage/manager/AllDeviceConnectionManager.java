/*
 * Keeps one lazily created, lock-guarded registry instance for classes implementing Connection,
 * such as the hub and cloud managers. register logs the connection's class name but keeps no
 * reference, so nothing here ever calls requestSystemData. clearInstance drops the instance, and
 * the next getInstance builds a fresh one.
 */
package com.renrilin.advantage.manager;

import android.content.Context;
import android.util.Log;

/**
 * Where the app is told of the connections it reaches its system through (the local hub, the
 * cloud service); each connection polls on its own, so a registration is only logged.
 */
public class AllDeviceConnectionManager {
    private static final String TAG = "AllDeviceConnection";
    private static AllDeviceConnectionManager instance;

    /** A way to reach the system. */
    public interface Connection {
        void requestSystemData(Context context);
    }

    public static synchronized AllDeviceConnectionManager getInstance() {
        if (instance == null) {
            instance = new AllDeviceConnectionManager();
        }
        return instance;
    }

    public static synchronized void clearInstance() {
        instance = null;
    }

    public synchronized void register(Context context, Connection connection) {
        // A null connection is ignored without logging.
        if (connection != null) {
            Log.d(TAG, "Registered " + connection.getClass().getSimpleName());
        }
    }
}
