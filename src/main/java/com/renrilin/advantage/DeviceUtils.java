/*
 * Static device checks. The wall panel and demo flags come from the private "device" preferences
 * and are false when unset. The emulator check reads build fields. The screen checks read the
 * current resource configuration, so their answers follow rotation and resizing. The class cannot
 * be instantiated.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.renrilin.advantage.vams.R;

/**
 * What kind of device the app runs on. Whether the device is a wall panel or a demo unit is a
 * device setting (preferences "device", keys "wallPanel" and "demoMode", both off by default);
 * the screen checks read the current configuration.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    private static boolean setting(Context context, String key) {
        // A missing key reads as false, so a device with no stored settings counts as a phone or
        // tablet outside demo mode.
        return context.getSharedPreferences("device", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /** The wall-mounted touch screen of a system (as opposed to a phone or tablet). */
    public static boolean isWallPanel(Context context) {
        return setting(context, "wallPanel");
    }

    /** The wall panel is the system's primary device; phones and tablets are secondary. */
    public static boolean isPrimaryDevice(Context context) {
        // Same flag as isWallPanel.
        return isWallPanel(context);
    }

    /** A showroom unit that runs the built-in demo systems instead of a hub. */
    public static boolean isDemoMode(Context context) {
        return setting(context, "demoMode");
    }

    /** An emulator. */
    public static boolean isTestDevice(Context context) {
        // Only Build fields are read; the context is not used.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for");
    }

    public static boolean isTablet(Context context) {
        // Taken from the isTablet boolean resource, so the answer follows whichever resource
        // qualifiers match the device.
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /** A large or extra-large screen layout. */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bucket of screenLayout; large and extra-large both compare
        // at least SCREENLAYOUT_SIZE_LARGE.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** A phone-sized screen (smallest width under 600 dp). */
    public static boolean isCompactScreen(Context context) {
        // A phone with a smallest width of 411 dp is compact; a tablet at 600 dp is not.
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /** Room for the long form of a text on the current width (480 dp or more). */
    public static boolean hasLongTextSpace(Context context) {
        // Uses the current width rather than the smallest one, so the same phone can answer false
        // in portrait and true in landscape.
        return context.getResources().getConfiguration().screenWidthDp >= 480;
    }

    /** Held in landscape. */
    public static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
