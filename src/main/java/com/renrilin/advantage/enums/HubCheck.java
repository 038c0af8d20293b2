/*
 * Provides two checks. hasNewTracking compares the installed companion service's versionCode with
 * 20. isUnsupported parses the hub's myAppRev from AppState under the AppState lock and compares
 * it with 14.0. serviceVersion is shared with ServiceUpdateCheck and returns -1 when the package
 * is missing, which hasNewTracking counts as too old.
 */
package com.renrilin.advantage.enums;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.renrilin.advantage.update.AppState;

/**
 * Checks of what the hub and the panel can do: whether the panel's companion service tracks zone
 * sensors itself ("new tracking"), and whether the hub's software is too old for this app.
 */
public class HubCheck {
    /** The wall panel's companion service (it relays the control board's messages). */
    public static final String SERVICE_PACKAGE = "com.renrilin.advantage.aaservice";
    /** First version of the companion service that tracks zone sensor data itself. */
    static final long NEW_TRACKING_SERVICE_VERSION = 20;
    /** Oldest hub software (system.myAppRev) this app works with. */
    static final double MIN_HUB_REV = 14.0;

    public static boolean hasNewTracking(Context context) {
        long version = serviceVersion(context);
        // Version 20 or 25 gives true; 19, or -1 for a missing service, gives false.
        return version >= NEW_TRACKING_SERVICE_VERSION;
    }

    /** True when the hub reports a software revision older than this app supports. */
    public static boolean isUnsupported() {
        synchronized (AppState.class) {
            String rev = AppState.getInstance().data.system.myAppRev;
            if (rev == null) {
                // A hub that has not reported a revision yet counts as supported.
                return false;
            }
            try {
                // "13.9" gives true, while "14" or "14.0" gives false.
                return Double.parseDouble(rev) < MIN_HUB_REV;
            } catch (NumberFormatException e) {
                // A revision that is not a number, such as "14a", counts as unsupported.
                return true;
            }
        }
    }

    /** Version code of the installed companion service, or -1 when it is not installed. */
    static long serviceVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
