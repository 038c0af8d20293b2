/*
 * Static helpers built around one private lookup, zone, which finds a zone of the current aircon
 * by number under the AppState class lock. The getters turn a missing zone or field into a default
 * value, such as an empty name, 0 or the default set temperature. The commands change the live
 * zone object inside the lock and copy only the changed field into a fresh AirconZone. They then
 * call AirconUtils.sendZone after the lock is released.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;

import com.renrilin.advantage.enums.ZoneState;
import com.renrilin.advantage.model.Aircon;
import com.renrilin.advantage.model.AirconZone;
import com.renrilin.advantage.update.AppState;

/**
 * What the zones screen reads of the current aircon's zones (numbered 1 to 10) and the commands
 * it gives them. Like AirconUtils, a command changes the local data at once and is sent to the
 * hub (setAircon with the changed zone).
 */
public final class ZoneUtils {

    private static final int MIN_TEMP = 16;
    private static final int MAX_TEMP = 32;
    /**
     * The opening changes in steps of 5 percent, and a zone cannot be stepped below one step.
     */
    private static final int PERCENT_STEP = 5;
    /** Sensor problems a zone reports in its error field. */
    private static final int ERROR_SENSOR_CLASH = 1;
    private static final int ERROR_LOW_BATTERY = 2;

    private ZoneUtils() {
    }

    /**
     * A null number returns null before the lock is taken. The commands call this while they
     * already hold the lock, which Java monitors allow.
     */
    private static AirconZone zone(Integer zoneNumber) {
        if (zoneNumber == null) {
            return null;
        }
        synchronized (AppState.class) {
            Aircon a = AppState.getInstance().getCurrentAircon();
            if (a == null || a.zones == null) {
                return null;
            }
            return a.zones.get(AirconZone.getZoneKey(zoneNumber));
        }
    }

    /** Null, or a number that is no zone of the current aircon. */
    public static boolean isInvalidZone(Integer zoneNumber) {
        return zone(zoneNumber) == null;
    }

    public static String getZoneName(int zoneNumber) {
        AirconZone z = zone(zoneNumber);
        return z == null || z.name == null ? "" : z.name;
    }

    /** 0 = no sensor; 2 = a temperature-sensor zone, which the zones screen shows and steps in degrees. */
    public static Integer getZoneType(Integer zoneNumber) {
        AirconZone z = zone(zoneNumber);
        return z == null || z.type == null ? 0 : z.type;
    }

    public static boolean isZoneOpen(Integer zoneNumber) {
        AirconZone z = zone(zoneNumber);
        return z != null && z.state == ZoneState.open;
    }

    public static Float getMeasuredTemp(Integer zoneNumber) {
        AirconZone z = zone(zoneNumber);
        return z == null || z.measuredTemp == null ? 0f : z.measuredTemp;
    }

    public static Integer getSetTemp(int zoneNumber) {
        AirconZone z = zone(zoneNumber);
        // The set temperature is rounded to whole degrees; for example, 22.5 becomes 23.
        return Math.round(z == null || z.setTemp == null ? AirconZone.DEFAULT_SETTEMP : z.setTemp);
    }

    public static Integer getPercentOpen(int zoneNumber) {
        AirconZone z = zone(zoneNumber);
        return z == null || z.value == null ? 0 : z.value;
    }

    public static boolean hasSensorClash(Integer zoneNumber) {
        AirconZone z = zone(zoneNumber);
        // Each check compares one error value, so a zone shows either a clash or a low battery,
        // never both at once.
        return z != null && z.error != null && z.error == ERROR_SENSOR_CLASH;
    }

    public static boolean hasLowBattery(int zoneNumber) {
        AirconZone z = zone(zoneNumber);
        return z != null && z.error != null && z.error == ERROR_LOW_BATTERY;
    }

    /** 0 = no motion sensor, 1 = sensor disabled, 2 = sensor enabled. */
    public static Integer getMotionSensorState(Integer zoneNumber) {
        AirconZone z = zone(zoneNumber);
        // A missing or zero motion value means there is no sensor. Any motionConfig other than 2,
        // including null, counts as disabled.
        if (z == null || z.motion == null || z.motion == 0) {
            return 0;
        }
        return z.motionConfig != null && z.motionConfig == 2 ? 2 : 1;
    }

    public static int decreaseZoneValue(Context context, Integer zoneNumber, String currentText) {
        return changeZoneValue(context, zoneNumber, currentText, -1);
    }

    public static int increaseZoneValue(Context context, Integer zoneNumber, String currentText) {
        return changeZoneValue(context, zoneNumber, currentText, 1);
    }

    /**
     * Steps a temperature-sensor zone's (type 2, as the zones screen shows it) set temperature by
     * one degree (16 to 32) or another zone's opening by 5 % (5 to 100), counting from the value
     * shown (so quick taps add up before the hub answers), and returns the new value.
     */
    private static int changeZoneValue(Context context, Integer zoneNumber, String currentText, int direction) {
        AirconZone update = new AirconZone();
        int newValue;
        synchronized (AppState.class) {
            AirconZone z = zone(zoneNumber);
            if (z == null) {
                return 0;
            }
            boolean temperatureZone = getZoneType(zoneNumber) == 2;
            // The number in the shown text is used first, and the stored value only when the text
            // has no digits. Example: "45%" with direction -1 gives 40. "32" on a temperature zone
            // with +1 stays 32.
            int shown = parse(currentText, temperatureZone ? getSetTemp(zoneNumber) : getPercentOpen(zoneNumber));
            if (temperatureZone) {
                newValue = Math.max(MIN_TEMP, Math.min(MAX_TEMP, shown + direction));
                // The live zone changes now, so the screen can show the new value before the hub
                // answers. update carries only this field.
                z.setTemp = (float) newValue;
                update.setTemp = z.setTemp;
            } else {
                newValue = Math.max(PERCENT_STEP, Math.min(100, shown + direction * PERCENT_STEP));
                z.value = newValue;
                update.value = newValue;
            }
        }
        AirconUtils.sendZone(context, zoneNumber, update);
        return newValue;
    }

    private static int parse(String text, int fallback) {
        if (text != null) {
            // Only digits are kept, so unit marks such as a degree sign or percent sign are
            // ignored. A digit run too long for an int throws NumberFormatException, and the
            // fallback is returned.
            String digits = text.replaceAll("[^0-9]", "");
            if (!digits.isEmpty()) {
                try {
                    return Integer.parseInt(digits);
                } catch (NumberFormatException e) {
                    return fallback;
                }
            }
        }
        return fallback;
    }

    public static void toggleMotionSensor(Context context, Integer zoneNumber) {
        AirconZone update = new AirconZone();
        synchronized (AppState.class) {
            AirconZone z = zone(zoneNumber);
            if (z == null) {
                return;
            }
            // Flips between 2 (enabled) and 1 (disabled); an unset value becomes 2.
            z.motionConfig = z.motionConfig != null && z.motionConfig == 2 ? 1 : 2;
            update.motionConfig = z.motionConfig;
        }
        AirconUtils.sendZone(context, zoneNumber, update);
    }

    public static void toggleZone(Context context, Integer zoneNumber) {
        AirconZone update = new AirconZone();
        synchronized (AppState.class) {
            AirconZone z = zone(zoneNumber);
            if (z == null) {
                return;
            }
            // Any state other than open, including null, becomes open.
            z.state = z.state == ZoneState.open ? ZoneState.close : ZoneState.open;
            update.state = z.state;
        }
        AirconUtils.sendZone(context, zoneNumber, update);
    }
}
