/*
 * Fetches the cloud service's getAppsStatus reply on the hub manager's request thread, parses it
 * with Gson and stores the result in NativeConnectionManager.appsStatus. downloadedAt throttles
 * repeated calls, and stopped lets a queued or running download be dropped. Both fields are
 * volatile because they are written on the calling thread and read on the request thread.
 */
package com.renrilin.advantage.manager;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.renrilin.advantage.update.AppUpdateResponse;

/**
 * Downloads the app configuration the cloud service holds (which version of each app is current,
 * getAppsStatus, kept in NativeConnectionManager.appsStatus for UpgradeManager) at most once an
 * hour unless forced.
 */
public class ConfigDownloader {
    private static final String TAG = "ConfigDownloader";
    private static final long MAX_AGE_MS = 60 * 60 * 1000;
    private static ConfigDownloader instance;

    private volatile long downloadedAt;
    private volatile boolean stopped;

    public static synchronized ConfigDownloader getInstance() {
        if (instance == null) {
            instance = new ConfigDownloader();
        }
        return instance;
    }

    public static synchronized void clearInstance() {
        instance = null;
    }

    public void download(Context context, boolean force) {
        // While downloadedAt is still 0 the first call always passes. After a success, a call 30
        // minutes later returns early unless force is true, while a call 61 minutes later
        // downloads.
        if (!force && System.currentTimeMillis() - downloadedAt < MAX_AGE_MS) {
            return;
        }
        // Each download clears an earlier stop; a stop made after this makes the task return
        // before its request or discard the reply.
        stopped = false;
        final Context app = context.getApplicationContext();
        final NativeConnectionManager hub = NativeConnectionManager.getInstance();
        hub.run(new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }
                String body = hub.get(app, NativeConnectionManager.cloudUrl(app, "getAppsStatus", null));
                if (body != null && !stopped) {
                    try {
                        AppUpdateResponse config = new Gson().fromJson(body, AppUpdateResponse.class);
                        if (config != null) {
                            hub.appsStatus = config;
                            // The timestamp moves only on a parsed, non-null reply, so a failed or
                            // unparsable download is retried on the next call.
                            downloadedAt = System.currentTimeMillis();
                        }
                    } catch (JsonParseException e) {
                        Log.w(TAG, "Bad configuration: " + e);
                    }
                }
            }
        });
    }

    /** Drops a download not yet done. */
    public void stop(Context context) {
        stopped = true;
    }
}
