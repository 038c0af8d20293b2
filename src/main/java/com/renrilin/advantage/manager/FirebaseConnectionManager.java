/*
 * Keeps the cloud service's copy of the monitors in step with the local MonitorStore data. Both
 * entry points serialise myMonitors on the calling thread, then queue GETs on
 * NativeConnectionManager's request thread. uploadMonitors always sends setMonitors. checkMonitors
 * first reads getMonitors and sends again only when the parsed trees differ. A failed request
 * returns null and sends nothing further.
 */
package com.renrilin.advantage.manager;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.renrilin.advantage.model.MonitorStore;
import com.renrilin.advantage.model.SystemData;

/**
 * Hands the monitors to the cloud service that watches them and sends the notifications (a
 * stand-in reached through HubSettings' cloud address: setMonitors?json=..., getMonitors).
 */
public class FirebaseConnectionManager {
    private static final String TAG = "FirebaseConnection";
    private static FirebaseConnectionManager instance;

    private final Gson gson = new Gson();

    public static synchronized FirebaseConnectionManager getInstance() {
        if (instance == null) {
            instance = new FirebaseConnectionManager();
        }
        return instance;
    }

    public static synchronized void clearInstance() {
        instance = null;
    }

    /** Uploads the local monitors. */
    public void uploadMonitors(Context context) {
        final Context app = context.getApplicationContext();
        // The JSON is built before queueing, so the upload carries the monitors as they were at
        // the call, not as they are when the request runs.
        final String json = localMonitors(app);
        final NativeConnectionManager hub = NativeConnectionManager.getInstance();
        hub.run(new Runnable() {
            @Override
            public void run() {
                // The JSON goes in unencoded; NativeConnectionManager.encodeArgs percent-encodes
                // it as part of the args string.
                hub.get(app, NativeConnectionManager.cloudUrl(app, "setMonitors", "json=" + json));
            }
        });
    }

    /** Reads back the monitors the cloud holds and uploads the local ones again when they differ. */
    public void checkMonitors(Context context) {
        final Context app = context.getApplicationContext();
        final String json = localMonitors(app);
        final NativeConnectionManager hub = NativeConnectionManager.getInstance();
        hub.run(new Runnable() {
            @Override
            public void run() {
                String body = hub.get(app, NativeConnectionManager.cloudUrl(app, "getMonitors", null));
                if (body == null) {
                    return;
                }
                JsonElement cloud;
                try {
                    cloud = JsonParser.parseString(body);
                } catch (JsonParseException e) {
                    Log.w(TAG, "Bad reply to getMonitors: " + e);
                    return;
                }
                // Comparing parsed trees rather than strings ignores whitespace and member order.
                // When there is no local data, the text is "null", and a cloud reply of null
                // counts as equal.
                if (!JsonParser.parseString(json).equals(cloud)) {
                    Log.d(TAG, "Cloud monitors differ from the local ones, uploading again");
                    hub.get(app, NativeConnectionManager.cloudUrl(app, "setMonitors", "json=" + json));
                }
            }
        });
    }

    private String localMonitors(Context context) {
        // Holding the MonitorStore class lock while reading and serialising keeps code that also
        // locks on that class from changing the data mid-write.
        synchronized (MonitorStore.class) {
            SystemData data = MonitorStore.getData(context);
            return gson.toJson(data == null ? null : data.myMonitors);
        }
    }
}
