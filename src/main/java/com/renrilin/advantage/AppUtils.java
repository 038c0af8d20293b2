/*
 * Stateless static helpers. Every build check tests ActivityMain.getAppPackage for a token, so one
 * package name can switch several features at once. Screen and message helpers go to the
 * ActivityMain passed in, or else its running instance, and do nothing or fall back to a toast
 * when there is none. Program and reminder logic read AppState under its class lock and store
 * through ActiveFragmentHelper. Hub requests go to the NativeConnectionManager singleton.
 */
package com.renrilin.advantage;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.renrilin.advantage.enums.HubCheck;
import com.renrilin.advantage.manager.NativeConnectionManager;
import com.renrilin.advantage.model.Aircon;
import com.renrilin.advantage.model.Scene;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * App-wide helpers: screen changes, dialogs, time pickers, logging, hub requests and the build
 * checks. The build is told by the tokens of the package name (see ActivityMain.getAppPackage).
 */
public final class AppUtils {

    private static final String TAG = "AppUtils";

    /** Time from a reset of the filter-clean reminder until it shows again. */
    private static final long FILTER_CLEAN_INTERVAL_MS = 90L * 24 * 60 * 60 * 1000;

    /**
     * Index i stands for i × 15 minutes, so a value read back from a prepared picker is turned
     * into minutes by multiplying by 15.
     */
    private static final String[] QUARTER_HOURS = {"00", "15", "30", "45"};

    /** The parts of the app that a build may leave out. */
    public enum Feature {
        FULL_AIRCON_CONTROL, SCENES, EVENTS, MY_LIGHTS, MY_PLACE, MY_SUNSET, MASTER_SCENE, MY_APP
    }

    private AppUtils() {
    }

// ----------------------------------------------------------------------------------------------
// Build and product checks
// ----------------------------------------------------------------------------------------------

    private static boolean isBuild(String token) {
        // The token is matched anywhere in the package name, so it also matches inside a longer
        // word of the name.
        return ActivityMain.getAppPackage().contains(token);
    }

    /** Lights, place, sunset, master scenes and the app drawer come with the myair5 build only. */
    public static boolean hasFeature(Feature feature) {
        // Features not named here, such as SCENES and EVENTS, are in every build.
        // FULL_AIRCON_CONTROL is the only one the myplus build loses.
        switch (feature) {
            case MY_LIGHTS:
            case MY_PLACE:
            case MY_SUNSET:
            case MASTER_SCENE:
            case MY_APP:
                return isBuild("myair5");
            case FULL_AIRCON_CONTROL:
                return !isMyPlus();
            default:
                return true;
        }
    }

    public static boolean isMyPlus() {
        return isBuild("myplus");
    }

    /** An aircon-only build: no lights, things or apps modules. */
    public static boolean isFullSystem() {
        return !isBuild("myair5") && !isMyPlus();
    }

    public static boolean showsProductLogo() {
        return isBuild("ezone") || isBuild("zone10");
    }

    public static boolean isInstallerBuild() {
        return isBuild("installer");
    }

    public static boolean isServiceBuild() {
        return isBuild("service");
    }

    public static boolean isFujitsu() {
        return isBuild("fujitsu");
    }

    public static boolean isBasicUi() {
        return isBuild("zone10");
    }

    public static boolean isHeadless() {
        return isBuild("headless");
    }

    public static boolean isAirconNameHidden() {
        return isMyPlus();
    }

    public static boolean isMyAutoFanSpeedHidden() {
        return isBuild("ezone") || isBuild("zone10");
    }

    /** Hardware older than Android 6 (the first wall panels). */
    public static boolean isLegacyHardware() {
        // Tested against the running device's SDK level, not the build's.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /** The user setting "single aircon mode" (preferences "app", key "singleAirconMode"). */
    public static boolean isSingleAirconMode() {
        Context ctx = MyApp.getAppContext();
        // Before the application context exists, the default of false is returned.
        if (ctx == null) {
            return false;
        }
        SharedPreferences prefs = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
        return prefs.getBoolean("singleAirconMode", false);
    }

    /** The hub supports the advanced monitor events. */
    public static boolean isSupported() {
        return !HubCheck.isUnsupported();
    }

    /** A system has been chosen and is in use (appStatus 1 or 3). */
    public static boolean isReady() {
        int status = AppState.appStatus.get();
        return status == 1 || status == 3;
    }

    /**
     * The banner text for a program (a timed scene) that is running on the selected aircon now,
     * or null when none is.
     */
    public static String getRunningProgramText() {
        // Minute of day is 0..1439. Calendar.SUNDAY is 1, so Sunday is bit 0 (value 1) and
        // Saturday is bit 6 (value 64); for example, Wednesday is day 4, giving 1 << 3 = 8.
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int dayBit = 1 << (now.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
        // The lock is held for the whole scan, so code that takes the same lock cannot change the
        // aircon or the scenes mid-loop.
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            Aircon aircon = appState.getCurrentAircon();
            if (aircon == null || aircon.info.uid == null) {
                return null;
            }
            for (Scene scene : appState.data.myScenes.scenes.values()) {
                // A scene qualifies only with both timer flags true, where null counts as false.
                // It must also list the current aircon, have both times and its days set, and have
                // today's bit set in activeDays.
                if (!Boolean.TRUE.equals(scene.timerEnabled) || !Boolean.TRUE.equals(scene.airconStopTimeEnabled)
                        || scene.aircons == null || !scene.aircons.containsKey(aircon.info.uid)
                        || scene.startTime == null || scene.airconStopTime == null
                        || scene.activeDays == null || (scene.activeDays & dayBit) == 0) {
                    continue;
                }
                int start = scene.startTime;
                int stop = scene.airconStopTime;
                // Start is inclusive and stop exclusive. When start is after stop, the program
                // spans midnight: start 1320 (22:00) and stop 360 (06:00) run at 1410 and at 300,
                // but not at 360. When start equals stop the range is empty. The first match in
                // the map's iteration order wins.
                boolean running = start <= stop ? minute >= start && minute < stop : minute >= start || minute < stop;
                if (running) {
                    return "Program " + scene.name + " is running - click to view";
                }
            }
        }
        return null;
    }

// ----------------------------------------------------------------------------------------------
// Screens and dialogs
// ----------------------------------------------------------------------------------------------

    private static ActivityMain mainOf(Context context) {
        // Any context other than the activity itself, such as the application context, falls back
        // to the running instance, which may be null.
        if (context instanceof ActivityMain) {
            return (ActivityMain) context;
        }
        return ActivityMain.getInstance();
    }

    public static void showFragment(Context context, String tag, int anim) {
        ActivityMain main = mainOf(context);
        if (main != null) {
            main.showFragment(tag, anim);
        }
    }

    /** Shows the screen with an argument, which the screen reads from ActivityMain.fragmentArgument. */
    public static void showFragment(Context context, String tag, int anim, String argument) {
        ActivityMain main = mainOf(context);
        if (main != null) {
            main.showFragmentWithArg(tag, anim, argument);
        }
    }

    /** Shows a short message in the header's snackbar, or as a toast when there is no screen. */
    public static void showMessage(Context context, String message) {
        ActivityMain main = mainOf(context);
        if (main != null) {
            main.showSnackBar(message);
        } else if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /** Shows a yes/cancel dialog (buttons R.id.deleteYes and R.id.deleteCancel; cancel dismisses). */
    public static Dialog showConfirmDialog(Context context, String message) {
        // The context has to be one that can host a dialog window, such as an activity. Only
        // cancel is wired here, so the caller uses the returned dialog to attach the yes action.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        TextView text = dialog.findViewById(R.id.confirm_message);
        text.setText(message);
        dialog.findViewById(R.id.deleteCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Turns the minute field into four quarter-hour steps: the minute value is then an index
     * 0..3 shown as 00, 15, 30 and 45. The minute the picker holds (the clock's, on a new picker)
     * becomes the index of its quarter hour, e.g. 17 gives 1 (15).
     */
    public static void setupTimePicker(TimePicker timePicker) {
        // The spinner is found by the platform's internal id "minute". If that id or its
        // NumberPicker is absent, only a warning is logged and the picker keeps ordinary minutes.
        int id = Resources.getSystem().getIdentifier("minute", "id", "android");
        View view = id != 0 ? timePicker.findViewById(id) : null;
        if (view instanceof NumberPicker) {
            NumberPicker minutes = (NumberPicker) view;
            int minute = minutes.getValue();
            // The labels are cleared before the range changes and set again after it, so the label
            // array and the range never differ in size; a mismatch can make NumberPicker index
            // past the array.
            minutes.setDisplayedValues(null);
            minutes.setMinValue(0);
            minutes.setMaxValue(QUARTER_HOURS.length - 1);
            minutes.setDisplayedValues(QUARTER_HOURS);
            // Integer division maps 0–14 to 0, 15–29 to 1, 30–44 to 2 and 45–59 to 3.
            minutes.setValue(minute / 15);
        } else {
            Log.w(TAG, "time picker has no minute spinner");
        }
    }

    /** Minutes since midnight as "HH:mm", e.g. 480 gives "08:00". */
    public static String formatTime(Integer minutes) {
        if (minutes == null) {
            return "";
        }
        // The hour wraps at 24: 1500 gives 25 % 24 = 1 and 0 minutes, so "01:00". Locale.US keeps
        // the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%02d:%02d", (minutes / 60) % 24, minutes % 60);
    }

// ----------------------------------------------------------------------------------------------
// Logging
// ----------------------------------------------------------------------------------------------

    public static void logException(Throwable e) {
        Log.w(TAG, "exception", e);
    }

    public static void logException(Throwable e, String message) {
        Log.w(TAG, message, e);
    }

    public static void logError(Throwable e) {
        Log.e(TAG, "error", e);
    }

    /** There is no crash-report service: a reported exception goes to the log. */
    public static void reportException(Throwable e) {
        Log.e(TAG, "reported exception", e);
    }

    public static void reportError(Throwable e) {
        Log.e(TAG, "reported error", e);
    }

// ----------------------------------------------------------------------------------------------
// Device, hub and reminders
// ----------------------------------------------------------------------------------------------

    /**
     * @param localOnly count only a local network (Wi-Fi or Ethernet), the kind the hub is on
     */
    public static boolean isNetworkAvailable(boolean localOnly) {
        Context ctx = MyApp.getAppContext();
        // Before the application context exists, no network is reported.
        if (ctx == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return false;
        }
        // With localOnly false, any connected network counts. With true, only Wi-Fi or Ethernet
        // does, so mobile data returns false.
        return !localOnly || info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_ETHERNET;
    }

    /** Opens the dialler with the number; the user places the call. */
    public static void callPhoneNumber(String number) {
        Context ctx = MyApp.getAppContext();
        if (ctx == null || number == null || number.isEmpty()) {
            return;
        }
        // ACTION_DIAL only fills in the dialler, so no call permission is needed. NEW_TASK is
        // required because the intent starts from the application context, not an activity.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logException(e, "no dialler");
        }
    }

    /** The next filter-clean reminder falls one interval from now. */
    public static void resetFilterCleanReminder(Context context) {
        // Overwrites any due time already set: a reset now makes the reminder due at now +
        // 7,776,000,000 ms.
        ActiveFragmentHelper.setFilterCleanTime(context, System.currentTimeMillis() + FILTER_CLEAN_INTERVAL_MS);
    }

    /** Loading ended without an automatic choice of system: the hub search stops. */
    public static void finishLoading(Context context) {
        ActivityMain main = mainOf(context);
        // Without a running ActivityMain, only the log line is written.
        if (main != null) {
            main.stopDeviceSearch();
        }
        Log.d(TAG, "loading finished");
    }

    public static void sendCommand(Context context, String command, String args) {
        // Goes through the NativeConnectionManager singleton, as requestSystemData does;
        // AppConfig's poll calls requestSystemData once every interval.
        NativeConnectionManager.getInstance().sendCommand(context, command, args);
    }

    public static void requestSystemData(Context context) {
        NativeConnectionManager.getInstance().requestSystemData(context);
    }
}
