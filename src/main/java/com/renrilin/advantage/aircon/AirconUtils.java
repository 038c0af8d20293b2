/*
 * Static reads and commands for the aircon that AppState marks as current. Reads fetch the current
 * aircon under the AppState class lock and replace nulls with fixed defaults. Each command first
 * writes the new value into the local aircon under that lock, so the screen can redraw at once. It
 * then sends a partial aircon, carrying only the changed field, outside the lock. Static fields
 * remember the last seen mode and set temperature, so screens can ask whether to redraw.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.enums.AcState;
import com.renrilin.advantage.enums.AirconMode;
import com.renrilin.advantage.enums.FanSpeed;
import com.renrilin.advantage.model.Aircon;
import com.renrilin.advantage.model.AirconZone;
import com.renrilin.advantage.model.SystemData;
import com.renrilin.advantage.update.AppState;

import java.util.Locale;
import java.util.TreeMap;

/**
 * What the aircon screens read of the current aircon (AppState.getCurrentAircon) and the
 * commands they give it. A command changes the local data at once, so the screen can redraw
 * from it, and is sent to the hub (setAircon), whose answer then replaces the data.
 */
public final class AirconUtils {

    /**
     * An eager, stateless singleton; every real member is static.
     */
    private static final AirconUtils instance = new AirconUtils();
    /** MyTimer steps by this many minutes, up to TIMER_MAX, then back to off. */
    private static final int TIMER_STEP = 30;
    private static final int TIMER_MAX = 720;

    /**
     * Null until first read, so the first updateModeState or isTemperatureRefreshNeeded call
     * reports a change.
     */
    private static AirconMode lastMode;
    private static Integer lastSetTemperature;

    private AirconUtils() {
    }

    public static AirconUtils getInstance() {
        return instance;
    }

    private static Aircon current() {
        synchronized (AppState.class) {
            // The lock only covers the lookup. The returned object is shared, so callers that
            // change it lock again.
            return AppState.getInstance().getCurrentAircon();
        }
    }

    private static boolean isTrue(Boolean b) {
        return b != null && b;
    }

    /** A partial aircon for the current one: only the fields set on it are sent. */
    private static Aircon update() {
        synchronized (AppState.class) {
            // Built from the current aircon id alone, so fields left unset are not changed on the
            // hub.
            return new Aircon(AppState.getInstance().getCurrentAirconId());
        }
    }

    private static void send(Context context, Aircon update) {
        // A partial aircon without a uid is not sent; the local change made by the caller stays.
        if (update.info.uid != null) {
            AppState.getInstance().updateAircon(context, update);
        }
    }

    // ---- state reads ----

    public static String getAirconName() {
        Aircon a = current();
        return a == null || a.info.name == null ? "" : a.info.name;
    }

    public static boolean isAirconOn() {
        Aircon a = current();
        return a != null && a.info.state == AcState.on;
    }

    public static AirconMode getMode() {
        Aircon a = current();
        // No aircon or no mode reads as cool, so screens always get a mode.
        return a == null || a.info.mode == null ? AirconMode.cool : a.info.mode;
    }

    /** The mode MyAuto currently runs in; the aircon's mode when MyAuto has not said. */
    public static AirconMode getMyAutoMode() {
        Aircon a = current();
        if (a != null && a.info.myAutoModeCurrentSetMode != null) {
            return a.info.myAutoModeCurrentSetMode;
        }
        AirconMode mode = getMode();
        // When MyAuto has not reported its running mode, the aircon mode is used. myauto itself is
        // mapped to cool, so callers always get a concrete mode.
        return mode == AirconMode.myauto ? AirconMode.cool : mode;
    }

    public static FanSpeed getFanSpeed() {
        Aircon a = current();
        return a == null || a.info.fan == null ? FanSpeed.low : a.info.fan;
    }

    /** The set temperature in whole degrees; 0 when there is none. */
    public static Integer getSetTemperature() {
        Aircon a = current();
        // The float set point is rounded to the nearest whole degree: 23.5 gives 24 and 23.4 gives
        // 23.
        return a == null || a.info.setTemp == null ? 0 : Math.round(a.info.setTemp);
    }

    /** The MyZone's measured temperature, or 0 when there is no MyZone. */
    public static float getCurrentTemperature() {
        Integer myZone = getMyZone();
        // Zone numbers start at 1, so 0 here means no MyZone and no zone is looked up.
        if (myZone == 0) {
            return 0f;
        }
        return ZoneUtils.getMeasuredTemp(myZone);
    }

    public static Aircon.FreshAirMode getFreshAirMode() {
        Aircon a = current();
        return a == null || a.info.freshAirStatus == null ? Aircon.FreshAirMode.none : a.info.freshAirStatus;
    }

    public static boolean hasFreshAir() {
        return getFreshAirMode() != Aircon.FreshAirMode.none;
    }

    public static Integer getNumberOfZones() {
        Aircon a = current();
        return a == null || a.zones == null ? 0 : a.zones.size();
    }

    /** Zone number of the MyZone; 0 when none is set. */
    public static Integer getMyZone() {
        Aircon a = current();
        return a == null || a.info.myZone == null ? 0 : a.info.myZone;
    }

    public static String getMyZoneName() {
        Integer myZone = getMyZone();
        return myZone == 0 ? null : ZoneUtils.getZoneName(myZone);
    }

    /** MyZone can be used when a zone has a temperature sensor. */
    public static Boolean isMyZoneSupported() {
        // Zones are numbered 1 to the zone count; the first zone with a nonzero type ends the
        // loop.
        for (int zone = 1; zone <= getNumberOfZones(); zone++) {
            if (ZoneUtils.getZoneType(zone) != 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMyZoneEnabled() {
        return getMyZone() > 0;
    }

    public static boolean isConstantZone(Integer zone) {
        Aircon a = current();
        return a != null && zone != null && a.isZoneConstant(zone);
    }

    public static boolean isQuietNightModeEnabled() {
        Aircon a = current();
        return a != null && isTrue(a.info.quietNightModeEnabled);
    }

    public static boolean isQuietNightModeActive() {
        Aircon a = current();
        return a != null && isTrue(a.info.quietNightModeIsRunning);
    }

    public static boolean isClimateControlActive() {
        Aircon a = current();
        return a != null && isTrue(a.info.climateControlModeIsRunning);
    }

    public static boolean isMyAutoSupported() {
        Aircon a = current();
        return a != null && isTrue(a.info.myAutoModeEnabled);
    }

    public static boolean isMyAutoSupported(String airconId) {
        synchronized (AppState.class) {
            Aircon a = AppState.getInstance().getAircon(airconId);
            return a != null && isTrue(a.info.myAutoModeEnabled);
        }
    }

    public static boolean isMyAutoEnabled() {
        return isMyAutoSupported();
    }

    public static boolean isDryModeSupported() {
        Aircon a = current();
        return a != null && a.isDryModeAvailable();
    }

    /** The set temperature is not used in fan mode. */
    public static boolean isFanModeTemperatureSupported() {
        return false;
    }

    /** The set temperature is not used in dry mode. */
    public static boolean isDryModeTemperatureSupported() {
        return false;
    }

    public static boolean isAutoFanSpeedSupported() {
        Aircon a = current();
        return a != null && a.isAutoFanAvailable();
    }

    public static boolean isMyAutoFanSpeedSupported() {
        Aircon a = current();
        return a != null && isTrue(a.info.aaAutoFanModeEnabled);
    }

    /** The aircon's error code, "" when there is none. */
    public static String getErrorCode() {
        Aircon a = current();
        return a == null || a.info.airconErrorCode == null ? "" : a.info.airconErrorCode;
    }

    public static Aircon.CodeStatus getActivationStatus() {
        Aircon a = current();
        return a == null || a.info.activationCodeStatus == null ? Aircon.CodeStatus.noCode : a.info.activationCodeStatus;
    }

    /** The zone sensors stopped reporting. */
    public static boolean hasTimeoutWarning() {
        Aircon a = current();
        return a != null && isTrue(a.info.sensorTimeout);
    }

    /** An aircon-wide warning: an error code or a sensor timeout. */
    public static boolean hasSetupWarning() {
        // An empty error code counts as no error, because getErrorCode never returns null.
        return !getErrorCode().isEmpty() || hasTimeoutWarning();
    }

    /** A zone's sensor clashes or has a low battery. */
    public static boolean hasZoneWarning() {
        // Scans zones 1 to the count; the first clash or low battery returns true.
        for (int zone = 1; zone <= getNumberOfZones(); zone++) {
            if (ZoneUtils.hasSensorClash(zone) || ZoneUtils.hasLowBattery(zone)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasActiveWarnings() {
        return hasSetupWarning() || hasZoneWarning();
    }

    /** Zone10e+ builds switch the aircon itself (a zone10 build whose aircon reports its power). */
    public static boolean hasPowerControl(Aircon aircon) {
        // Requires both a package name containing "zone10" and a reported power state; any other
        // package is false.
        return ActivityMain.getAppPackage().contains("zone10") && aircon != null && aircon.info.state != null;
    }

    public static boolean isZone10ePlus(Aircon aircon) {
        return hasPowerControl(aircon);
    }

    /** A scene's aircon stop time is hidden when there is no aircon it could switch off. */
    public static boolean hidesAirconStopTime(Aircon aircon) {
        // No aircon hides the stop time. So does a zone10 package whose aircon reports no state.
        // Other packages with an aircon show it.
        return aircon == null || (ActivityMain.getAppPackage().contains("zone10") && !hasPowerControl(aircon));
    }

    public static boolean isZone10ePlus(SystemData system) {
        return hasPowerControl(currentOf(system));
    }

    public static boolean hidesAirconStopTime(SystemData system) {
        return hidesAirconStopTime(currentOf(system));
    }

    /** The current aircon within system: the one AppState looks at, else the system's first. */
    private static Aircon currentOf(SystemData system) {
        // With no system or no aircons there is nothing to choose, and null makes the power and
        // stop-time checks above treat it as absent.
        if (system == null || system.aircons.isEmpty()) {
            return null;
        }
        synchronized (AppState.class) {
            Aircon a = system.aircons.get(AppState.getInstance().getCurrentAirconId());
            // The current id is looked up in this system's map. When it is absent, the aircon with
            // the lowest key is used.
            return a != null ? a : system.aircons.get(system.aircons.firstKey());
        }
    }

    /** A zone10 build without power control needs the aircon kept on. */
    public static boolean shouldTurnOn(Aircon aircon) {
        // True only for a zone10 package without power control whose aircon is reported off.
        return aircon != null && ActivityMain.getAppPackage().contains("zone10") && !hasPowerControl(aircon)
                && aircon.info.state == AcState.off;
    }

    public static boolean isSystemActive(SystemData system) {
        return system != null && !system.aircons.isEmpty();
    }

    /** True when the mode changed since the last call (or refreshSystemInfo). */
    public static boolean updateModeState() {
        AirconMode mode = getMode();
        // Compared by identity, which is correct for enum constants.
        boolean changed = mode != lastMode;
        lastMode = mode;
        return changed;
    }

    /** True when the set temperature changed since the last call (or refreshSystemInfo). */
    public static boolean isTemperatureRefreshNeeded() {
        Integer temp = getSetTemperature();
        // Integers are compared with equals, and the stored value is updated whether or not it
        // changed.
        boolean changed = !temp.equals(lastSetTemperature);
        lastSetTemperature = temp;
        return changed;
    }

    /** Takes the current aircon's mode and set temperature as the ones last seen. */
    public static void refreshSystemInfo() {
        // Resets the baseline, so the next change checks compare against the current values and
        // report false until something differs.
        lastMode = getMode();
        lastSetTemperature = getSetTemperature();
    }

    // ---- commands ----

    public static void setAirconOn(Context context, boolean on) {
        Aircon update = update();
        update.info.state = on ? AcState.on : AcState.off;
        synchronized (AppState.class) {
            Aircon a = current();
            // The local write happens before sending, so a redraw right after this call already
            // shows the new state; the hub's answer later overwrites it.
            if (a != null) a.info.state = update.info.state;
        }
        send(context, update);
    }

    public static void setMode(Context context, AirconMode mode) {
        Aircon update = update();
        update.info.mode = mode;
        synchronized (AppState.class) {
            Aircon a = current();
            if (a != null) a.info.mode = mode;
        }
        send(context, update);
    }

    public static void setFanSpeed(Context context, FanSpeed fan) {
        Aircon update = update();
        update.info.fan = fan;
        synchronized (AppState.class) {
            Aircon a = current();
            if (a != null) a.info.fan = fan;
        }
        send(context, update);
    }

    public static void setTemperature(Context context, Integer temperature) {
        Aircon update = update();
        // The whole degree is sent as a float: 24 becomes 24.0.
        update.info.setTemp = temperature.floatValue();
        synchronized (AppState.class) {
            Aircon a = current();
            if (a != null) a.info.setTemp = update.info.setTemp;
        }
        send(context, update);
    }

    public static void setFreshAirMode(Context context, Aircon.FreshAirMode mode) {
        Aircon update = update();
        update.info.freshAirStatus = mode;
        synchronized (AppState.class) {
            Aircon a = current();
            if (a != null) a.info.freshAirStatus = mode;
        }
        send(context, update);
    }

    public static void setMyZone(Context context, Integer zone) {
        Aircon update = update();
        update.info.myZone = zone;
        synchronized (AppState.class) {
            Aircon a = current();
            if (a != null) a.info.myZone = zone;
        }
        send(context, update);
    }

    /** Sends changed zone settings of the current aircon. */
    static void sendZone(Context context, int zoneNumber, AirconZone zoneUpdate) {
        Aircon update = update();
        // Only the one zone, under its zone key, is put in the partial aircon, so other zones are
        // left as they are.
        update.zones = new TreeMap<>();
        update.zones.put(AirconZone.getZoneKey(zoneNumber), zoneUpdate);
        send(context, update);
    }

    // ---- MyTimer ----

    /**
     * Each tap adds TIMER_STEP minutes to the timer (to off while the aircon is on, to on while
     * it is off), and past TIMER_MAX turns the timer off.
     */
    public static void toggleTimer(Context context, boolean powerOn, View unused, TextView toggleButton, View startButton) {
        int on = 0;
        int off = 0;
        String id;
        synchronized (AppState.class) {
            Aircon a = current();
            if (a == null) return;
            id = AppState.getInstance().getCurrentAirconId();
            // The timer that is advanced depends on power: while on, it counts to off; while off,
            // it counts to on.
            int minutes = powerOn ? value(a.info.countDownToOff) : value(a.info.countDownToOn);
            minutes += TIMER_STEP;
            // Each tap adds 30 minutes: from 690 a tap gives 720, which is kept because it is not
            // above the maximum; the next tap gives 750, which wraps to 0 (off).
            if (minutes > TIMER_MAX) minutes = 0;
            if (powerOn) off = minutes; else on = minutes;
            // Both countdowns are written, so starting one timer clears the other.
            a.info.countDownToOn = on;
            a.info.countDownToOff = off;
        }
        // The id is captured inside the lock and the request is sent after it, so the call always
        // names the aircon that was changed.
        AppState.getInstance().setAirconTimers(context, id, on, off);
        updateTimerButtons(unused, toggleButton, startButton);
    }

    public static void cancelTimer(Context context, View unused, TextView toggleButton, View startButton) {
        String id;
        synchronized (AppState.class) {
            Aircon a = current();
            if (a == null) return;
            id = AppState.getInstance().getCurrentAirconId();
            a.info.countDownToOn = 0;
            a.info.countDownToOff = 0;
        }
        // Both countdowns go to zero on the local aircon and on the hub, and the buttons then show
        // "MyTimer".
        AppState.getInstance().setAirconTimers(context, id, 0, 0);
        updateTimerButtons(unused, toggleButton, startButton);
    }

    /** Writes the timer on the toggle ("Off in 1:30", "On in 0:30", "MyTimer") and marks the start button active while a timer runs. */
    public static void updateTimerButtons(View unused, TextView toggleButton, View startButton) {
        int on = 0;
        int off = 0;
        Aircon a = current();
        if (a != null) {
            on = value(a.info.countDownToOn);
            off = value(a.info.countDownToOff);
        }
        String text;
        // The off timer wins when both are set. Minutes become h:mm: 90 gives "Off in 1:30" and 30
        // gives "On in 0:30".
        if (off > 0) {
            text = String.format(Locale.US, "Off in %d:%02d", off / 60, off % 60);
        } else if (on > 0) {
            text = String.format(Locale.US, "On in %d:%02d", on / 60, on % 60);
        } else {
            text = "MyTimer";
        }
        if (toggleButton != null) {
            toggleButton.setText(text);
        }
        if (startButton != null) {
            // Either countdown above zero marks the start button active.
            startButton.setActivated(on > 0 || off > 0);
        }
    }

    private static int value(Integer i) {
        return i == null ? 0 : i;
    }
}
