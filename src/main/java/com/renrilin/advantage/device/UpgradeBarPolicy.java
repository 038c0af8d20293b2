/*
 * Decides whether the upgrade bar is hidden: isSuppressed returns exactly what
 * DeviceUtils.isDemoMode reports for the context.
 */
package com.renrilin.advantage.device;

import android.content.Context;

import com.renrilin.advantage.DeviceUtils;

/**
 * Where the header's upgrade bar never shows: on demo units, which run the built-in demo systems.
 */
public final class UpgradeBarPolicy {

    private UpgradeBarPolicy() {
    }

    public static boolean isSuppressed(Context context) {
        return DeviceUtils.isDemoMode(context);
    }
}
