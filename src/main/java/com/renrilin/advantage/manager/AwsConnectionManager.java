/*
 * Implements Connection for remote access by handing the work to the local hub manager. Both
 * requestSystemData and requestCloudUpdate queue a getSystemData fetch through the cloud address
 * on NativeConnectionManager's single request thread. getConnection returns this same instance.
 * clearInstance drops only this singleton, not the hub manager whose thread does the work.
 */
package com.renrilin.advantage.manager;

import android.content.Context;

/**
 * Remote access through the cloud service (a stand-in reached through HubSettings' cloud address,
 * which relays the hub's system data). Replies are handled like the local hub's.
 */
public class AwsConnectionManager implements AllDeviceConnectionManager.Connection {
    private static AwsConnectionManager instance;

    public static synchronized AwsConnectionManager getInstance() {
        if (instance == null) {
            instance = new AwsConnectionManager();
        }
        return instance;
    }

    public static synchronized void clearInstance() {
        instance = null;
    }

    public AwsConnectionManager getConnection(Context context) {
        return this;
    }

    @Override
    public void requestSystemData(Context context) {
        requestCloudUpdate(context);
    }

    /** Reads the system data through the cloud service. */
    public void requestCloudUpdate(Context context) {
        // Only the application context is captured by the queued task, not the caller's context.
        final Context app = context.getApplicationContext();
        final NativeConnectionManager hub = NativeConnectionManager.getInstance();
        hub.run(new Runnable() {
            @Override
            public void run() {
                hub.fetchSystemData(app, true);
            }
        });
    }
}
