/*
 * One zone of an aircon, used both for the hub's data and for the copy a scene keeps. snapshot
 * keeps the settings and leaves out the readings.
 */
package com.renrilin.advantage.model;

import com.renrilin.advantage.enums.ZoneState;

import java.util.Locale;

/** One zone of an aircon (hub data and the scene copy). Zones are keyed "z01" to "z10". */
public class AirconZone {
    /** Set temperature shown for a temperature zone that has none yet. */
    public static final Float DEFAULT_SETTEMP = 24.0f;

    public String name;
    public ZoneState state;
    /** Damper opening in percent (percentage zones). */
    public Integer value;
    public Float setTemp;
    /** Temperature the zone's sensor measures. */
    public Float measuredTemp;
    /** Sensor fault of the zone: 0 none, 1 sensor clash, 2 low battery. */
    public Integer error;
    /** 0 = no sensor (a percentage zone); otherwise a temperature zone. */
    public Integer type;
    /** Non-zero when the zone has a motion sensor. */
    public Integer motion;
    /** 1 = motion sensing disabled, 2 = enabled. */
    public Integer motionConfig;

    public static String getZoneKey(int zoneNumber) {
        // Two-digit key with a leading zero: 3 gives "z03" and 10 gives "z10". Locale.US keeps the
        // digits ASCII.
        return String.format(Locale.US, "z%02d", zoneNumber);
    }

    /** The zone settings a scene keeps. */
    AirconZone snapshot() {
        // measuredTemp and error are readings, not settings, so the copy leaves them null.
        AirconZone copy = new AirconZone();
        copy.name = name;
        copy.state = state;
        copy.value = value;
        copy.setTemp = setTemp;
        copy.type = type;
        copy.motion = motion;
        copy.motionConfig = motionConfig;
        return copy;
    }
}
