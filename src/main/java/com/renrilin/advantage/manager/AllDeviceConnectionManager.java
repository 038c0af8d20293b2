package com.renrilin.advantage.manager;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the connections the app reaches its system through (the local hub, the cloud service).
 * Registering the same connection again changes nothing.
 */
public class AllDeviceConnectionManager {
    private static final String TAG = "AllDeviceConnection";
    private static AllDeviceConnectionManager instance;

    /** A way to reach the system. */
    public interface Connection {
        void requestSystemData(Context context);
    }

    private final Set<Connection> connections = new LinkedHashSet<>();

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
        if (connection != null && connections.add(connection)) {
            Log.d(TAG, "Registered " + connection.getClass().getSimpleName());
        }
    }
}
