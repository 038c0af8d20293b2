/*
 * Resolves the host:port strings from which NativeConnectionManager builds every http URL. Each
 * lookup is made afresh on every call, so a changed property, MyPlus value or preference applies
 * to the next request. A non-empty value from an earlier source always wins over the ones after
 * it.
 */
package com.renrilin.advantage.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Where the hub and the cloud service are reached. The hub address is the setting "hubAddress"
 * (host:port, default 127.0.0.1:2025); the system property hub.address overrides it (tests), and
 * on a MyPlus panel the configured myPlusConfig address is used when set. The cloud service is the
 * setting "cloudAddress" (property cloud.address), by default the hub stand-in's /cloud path.
 */
public class HubSettings {
    public static final String DEFAULT_HUB_ADDRESS = "127.0.0.1:2025";
    private static final String KEY_HUB_ADDRESS = "hubAddress";
    private static final String KEY_CLOUD_ADDRESS = "cloudAddress";

    /** The hub address configured for a MyPlus panel (null or empty: not configured). */
    public static final AtomicReference<String> myPlusConfig = new AtomicReference<>();

    public static String getHubAddress(Context context) {
        String address = System.getProperty("hub.address");
        // An empty property falls through rather than producing a URL with no host.
        if (address != null && !address.isEmpty()) {
            return address;
        }
        address = myPlusConfig.get();
        if (address != null && !address.isEmpty()) {
            return address;
        }
        return prefs(context).getString(KEY_HUB_ADDRESS, DEFAULT_HUB_ADDRESS);
    }

    public static String getCloudAddress(Context context) {
        String address = System.getProperty("cloud.address");
        if (address != null && !address.isEmpty()) {
            return address;
        }
        // The default is computed on each call from the resolved hub address, so cloud commands
        // become paths below /cloud on whichever hub is current.
        return prefs(context).getString(KEY_CLOUD_ADDRESS, getHubAddress(context) + "/cloud");
    }

    private static SharedPreferences prefs(Context context) {
        // The application context is used, so every caller reads the same default preferences file
        // whatever context is passed.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }
}
