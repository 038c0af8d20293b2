package com.renrilin.advantage.device;

import android.content.Context;

import com.renrilin.advantage.DeviceUtils;

/**
 * Where the header's app-upgrade bar never shows: on wall panels (they are updated by their
 * service) and on demo units.
 */
public final class UpgradeBarPolicy {

    private UpgradeBarPolicy() {
    }

    public static boolean isSuppressed(Context context) {
        return DeviceUtils.isWallPanel(context) || DeviceUtils.isDemoMode(context);
    }
}
