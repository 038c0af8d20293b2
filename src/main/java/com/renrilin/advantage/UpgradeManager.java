/*
 * Answers update questions by comparing the hub's reported newest version for this package with
 * the installed version code. latest() makes at most one request while the checking flag stays
 * set, then reads whatever appsStatus holds. needsUpdate, isUpdateRequired and the header check
 * all go through it, so a missing answer means "no update".
 */
package com.renrilin.advantage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.renrilin.advantage.enums.ServiceUpdateCheck;
import com.renrilin.advantage.manager.NativeConnectionManager;
import com.renrilin.advantage.model.SystemData;
import com.renrilin.advantage.update.AppUpdateInfo;
import com.renrilin.advantage.update.AppUpdateResponse;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Whether this app is out of date. The hub tells the newest version of each app (getAppsStatus,
 * kept in NativeConnectionManager.appsStatus, keyed by package name); the answer is compared with
 * the installed version code.
 */
public class UpgradeManager {

    private static UpgradeManager instance;

    /** A request for the newest versions has been made since the app was last resumed. */
    public final AtomicBoolean checking = new AtomicBoolean(false);

    /**
     * One shared instance for the process, created lazily under the class lock; the context is not
     * used.
     */
    public static synchronized UpgradeManager getInstance(Context context) {
        if (instance == null) {
            instance = new UpgradeManager();
        }
        return instance;
    }

    /** This app's entry in the last known versions; asks the hub once per resume. */
    private AppUpdateInfo latest(Context context) {
        NativeConnectionManager connection = NativeConnectionManager.getInstance();
        // getAndSet lets only the first caller while the flag is false send the request; later
        // calls reuse the stored answer until the flag is cleared.
        if (!checking.getAndSet(true)) {
            connection.requestAppsStatus(context);
        }
        AppUpdateResponse response = connection.appsStatus;
        // With no answer yet, or no app table, the result is null, so every check below reports no
        // update.
        if (response == null || response.apps == null) {
            return null;
        }
        return response.apps.get(context.getPackageName());
    }

    private static long installedVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From Android P the long version code is read; older systems only have the int
            // versionCode.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown own package yields the largest long, so no reported version can be newer
            // and no update is claimed.
            return Long.MAX_VALUE;
        }
    }

    /** A newer version of this app exists. */
    public boolean needsUpdate(Context context) {
        AppUpdateInfo info = latest(context);
        // A null reported version is treated as no update; otherwise a strict comparison is made:
        // reported 42 against installed 41 is true, against 42 false.
        return info != null && info.version != null && info.version > installedVersion(context);
    }

    /** The header offers an upgrade: of this app, or on a wall panel of its companion service. */
    public boolean isAppUpgradeAvailable(Context context) {
        return needsUpdate(context) || (DeviceUtils.isWallPanel(context) && new ServiceUpdateCheck().isUpdateNeeded(context));
    }

    /** A newer version exists and the app must not be used until it is installed. */
    public boolean isUpdateRequired(Context context) {
        AppUpdateInfo info = latest(context);
        // Only an explicit TRUE forceUpdate counts, so null or false never blocks the app, even
        // when a newer version exists.
        return info != null && Boolean.TRUE.equals(info.forceUpdate)
                && info.version != null && info.version > installedVersion(context);
    }

    /** The hub's document holds the parts this app reads. */
    public boolean isJsonCompatible(Context context, SystemData systemData) {
        return systemData != null && systemData.system != null && systemData.aircons != null;
    }

    public static boolean hasPlayStore(Context context) {
        try {
            // Presence is tested by looking up the package name "com.android.vending";
            // NameNotFoundException means it is absent.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
