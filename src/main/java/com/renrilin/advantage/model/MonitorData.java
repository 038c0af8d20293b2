/*
 * A monitor adds a time window, a day mask, conditions (events) and tasks (actions) to
 * DataMonitor. update copies another monitor in by value through Gson JSON round trips, and it
 * detects a change by comparing this monitor's JSON before and after the copy. generateSummary
 * builds monitorSummary from the fields, using the aircon and sensor names in SystemData.
 * MonitorStore copies each hub monitor in with update before calling generateSummary.
 */
package com.renrilin.advantage.model;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import java.util.List;
import java.util.Locale;

/** A monitor (an "event"): when it is active, its conditions and its tasks. Sent to the hub as JSON. */
public class MonitorData extends DataMonitor {
    /** Start and end times are minutes after midnight, below this value. */
    public static final int MAXIMUM_START_AND_END_TIME_VALUE = 24 * 60;

    /**
     * Indexed by activeDays bit, so index 0 is Sunday.
     */
    private static final String[] DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    public Integer startTime;
    public Integer endTime;
    /** Bit 0 = Sunday ... bit 6 = Saturday. */
    public Integer activeDays;
    public MonitorEvents events = new MonitorEvents();
    public MonitorActions actions = new MonitorActions();
    public String monitorSummary;

    /** Empties the monitor, leaving empty events and actions. */
    public void clear() {
        id = null;
        name = null;
        monitorEnabled = null;
        startTime = null;
        endTime = null;
        activeDays = null;
        events = new MonitorEvents();
        actions = new MonitorActions();
        monitorSummary = null;
    }

    /**
     * Makes this monitor a copy of src (events and actions are copied, not shared). Returns whether
     * anything changed; the names of the changed parts go into changes when it is given. With a
     * context, a change is broadcast as monitorUpdate.
     */
    public boolean update(Context context, MonitorData src, List<String> changes) {
        // before serves twice: as the baseline for the change test and as the source of old.
        Gson gson = new Gson();
        String before = gson.toJson(this);
        if (changes != null) {
            // old is a deep copy of this monitor, taken before any field is overwritten.
            MonitorData old = gson.fromJson(before, MonitorData.class);
            if (!equal(gson, old.name, src.name)) changes.add("name");
            if (!equal(gson, old.monitorEnabled, src.monitorEnabled)) changes.add("monitorEnabled");
            // A change to either start or end time is reported once, as "time".
            if (!equal(gson, old.startTime, src.startTime) || !equal(gson, old.endTime, src.endTime)) changes.add("time");
            if (!equal(gson, old.activeDays, src.activeDays)) changes.add("activeDays");
            if (!equal(gson, old.events, src.events)) changes.add("events");
            if (!equal(gson, old.actions, src.actions)) changes.add("actions");
        }
        id = src.id;
        name = src.name;
        monitorEnabled = src.monitorEnabled;
        startTime = src.startTime;
        endTime = src.endTime;
        activeDays = src.activeDays;
        // The JSON round trip gives a deep copy, so later edits to src never reach this monitor; a
        // null src part becomes empty.
        events = src.events == null ? new MonitorEvents() : gson.fromJson(gson.toJson(src.events), MonitorEvents.class);
        actions = src.actions == null ? new MonitorActions() : gson.fromJson(gson.toJson(src.actions), MonitorActions.class);
        monitorSummary = src.monitorSummary;
        // The whole JSON is compared, including id and monitorSummary, which the changes list
        // never names. So this can be true while changes stays empty.
        boolean changed = !before.equals(gson.toJson(this));
        if (changed && context != null) {
            Intent intent = new Intent("com.renrilin.advantage.monitorUpdate");
            intent.putExtra("monitorId", id);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        return changed;
    }

    private static boolean equal(Gson gson, Object a, Object b) {
        // Compares by JSON, so two nulls ("null") are equal, and nested objects compare by
        // content.
        return gson.toJson(a).equals(gson.toJson(b));
    }

    /** Writes monitorSummary: when the monitor runs, its conditions and its tasks, one per line. */
    public void generateSummary(SystemData systemData) {
        StringBuilder sb = new StringBuilder();
        sb.append(name == null ? "" : name).append('\n');
        if (startTime != null && endTime != null) {
            // For example, a startTime of 450 and an endTime of 1080 give "active 07:30 - 18:00".
            sb.append("active ").append(time(startTime)).append(" - ").append(time(endTime));
        }
        if (activeDays != null) {
            StringBuilder days = new StringBuilder();
            for (int i = 0; i < 7; i++) {
                // For example, activeDays 34 has bits 1 and 5 set and appends " on Mon, Fri" on
                // the same line as the times.
                if ((activeDays & (1 << i)) != 0) {
                    days.append(days.length() > 0 ? ", " : " on ").append(DAYS[i]);
                }
            }
            sb.append(days);
        }
        sb.append("\n\nconditions:\n");
        MonitorEvents e = events == null ? new MonitorEvents() : events;
        if (isOn(e.suburbTempEnabled)) {
            // A null below flag reads as above.
            sb.append("outside temperature ").append(isOn(e.suburbTempBelowThresholdSelected) ? "below " : "above ")
                    .append(e.suburbTempThresholdValue).append("°\n");
        }
        if (isOn(e.zoneTempEnabled)) {
            String airconName = e.zoneTempAirconId;
            // Uses the aircon's name when systemData knows it; otherwise the aircon id is shown.
            if (systemData != null && e.zoneTempAirconId != null) {
                Aircon aircon = systemData.aircons.get(e.zoneTempAirconId);
                if (aircon != null && aircon.info.name != null) airconName = aircon.info.name;
            }
            sb.append("a zone temperature of ").append(airconName).append(isOn(e.zoneTempBelowThresholdSelected) ? " below " : " above ")
                    .append(e.zoneTempThresholdValue).append("°\n");
        }
        if (isOn(e.hueTempEnabled)) {
            sb.append("sensor temperature ").append(isOn(e.hueTempBelowThresholdSelected) ? "below " : "above ")
                    .append(e.hueTempThresholdValue).append("°\n");
        }
        if (isOn(e.weatherConditionForPvEnabled)) {
            sb.append("weather good for solar power\n");
        }
        if (isOn(e.motionSensorEnabled)) {
            // Any trigger other than "onNoMotion", including null, reads as motion.
            sb.append("onNoMotion".equals(e.motionSensorTrigger) ? "no motion" : "motion");
            if (e.motionSensorTriggerDelayMinutes != null && e.motionSensorTriggerDelayMinutes > 0) {
                sb.append(" for ").append(e.motionSensorTriggerDelayMinutes).append(" min");
            }
            if (e.motionSensorsIdList != null && systemData != null) {
                StringBuilder names = new StringBuilder();
                for (String sensorId : e.motionSensorsIdList) {
                    MotionSensor sensor = systemData.mySensors.sensors.get(sensorId);
                    // Sensors that systemData does not name are shown by their id.
                    names.append(names.length() > 0 ? ", " : " at ").append(sensor != null && sensor.name != null ? sensor.name : sensorId);
                }
                sb.append(names);
            }
            if (isOn(e.motionSensorLightLevelEnabled) && e.motionSensorLightLevel != null) {
                sb.append(", light level ").append(isOn(e.motionSensorLightLevelEqualOrBelowSelected) ? "at or below " : "above ")
                        .append(e.motionSensorLightLevel);
            }
            sb.append('\n');
        }
        if (isOn(e.garageDoorEnabled)) {
            // Any trigger other than "onGarageClosed" reads as opened.
            sb.append("onGarageClosed".equals(e.garageDoorTrigger) ? "garage door closed\n" : "garage door opened\n");
        }
        sb.append("\ntasks:\n");
        MonitorActions a = actions == null ? new MonitorActions() : actions;
        if (isOn(a.notificationEnabled)) {
            sb.append("send a notification");
            if (isOn(a.notificationPhoneNumberEnabled) && a.notificationPhoneNumber != null) {
                sb.append(" with call option ").append(a.notificationPhoneNumber);
            }
            sb.append('\n');
        }
        if (isOn(a.launchMyAppEnabled) && a.launchMyAppName != null) {
            sb.append("open ").append(a.launchMyAppName).append('\n');
        }
        if (isOn(a.autoActionEnabled)) {
            sb.append("run the auto action\n");
        }
        monitorSummary = sb.toString();
    }

    private static boolean isOn(Boolean b) {
        // Null counts as off.
        return b != null && b;
    }

    private static String time(int minutes) {
        // Locale.US keeps the digits ASCII; for example, 1439 minutes gives "23:59".
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }
}
