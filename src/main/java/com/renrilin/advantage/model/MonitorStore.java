/*
 * Keeps the monitors in a SystemData's myMonitors map, whose order is the list order; a position
 * one past the last entry is the free "new" slot. addMonitor stores a copy at a position,
 * deleteMonitor removes one by id, and update merges the hub's monitors through those two methods
 * and MonitorData.update. Each change goes to the single listener and is broadcast. getData hands
 * the same SystemData to syncs, and it creates a store when none exists.
 */
package com.renrilin.advantage.model;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's monitors in list order. Its data is also handed to the hub and cloud syncs as a
 * SystemData holding only myMonitors (the class object is the lock for that). Changes are told to
 * the one change listener and broadcast (monitorUpdate with "monitorId", numberOfMonitorUpdate).
 */
public class MonitorStore {

    /**
     * The last argument is the number of condition kinds the monitor has switched on.
     */
    public interface MonitorChangeListener {
        void onMonitorAdded(String id, int position, int numberOfZonesEnabled);

        void onMonitorRemoved(String id, int position, int numberOfZonesEnabled);

        void onMonitorUpdated(String id, int numberOfZonesEnabled);
    }

    private static MonitorStore instance;

    /** myMonitors.monitors holds the monitors, in list order. */
    private final SystemData data = new SystemData();
    private MonitorChangeListener listener;

    public MonitorStore() {
        // Locks the class object, the same lock the static synchronized methods use.
        synchronized (MonitorStore.class) {
            instance = this;
        }
    }

    /** The monitors of the current store, as system data to sync. */
    public static synchronized SystemData getData(Context context) {
        if (instance == null) {
            // The constructor sets instance itself; taking the class lock again is allowed because
            // Java monitors are reentrant.
            new MonitorStore();
        }
        return instance.data;
    }

    /** Forgets the current store; the next app state starts with a new one. */
    public static synchronized void clearInstance() {
        if (instance != null) {
            // Cleared in place, so a SystemData that getData handed out earlier is emptied as
            // well.
            instance.data.myMonitors.monitors.clear();
            instance.listener = null;
            instance = null;
        }
    }

    public MonitorData getMonitor(String id) {
        return id == null ? null : data.myMonitors.monitors.get(id);
    }

    /** The monitor at a list position, or null for the free "new" slot after the last one. */
    public MonitorData getMonitorAtPosition(int position) {
        // Copies the values on every call, which is linear in the number of monitors.
        List<MonitorData> list = new ArrayList<>(data.myMonitors.monitors.values());
        return position >= 0 && position < list.size() ? list.get(position) : null;
    }

    public int numberOfRealMonitor() {
        return data.myMonitors.monitors.size();
    }

    public boolean checkDuplicateName(String name) {
        if (name == null) {
            return false;
        }
        for (MonitorData monitor : data.myMonitors.monitors.values()) {
            // Trimmed and case-insensitive, so " Home " matches "home". The monitor being renamed
            // is checked against itself too.
            if (monitor.name != null && monitor.name.trim().equalsIgnoreCase(name.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Stores a copy of the monitor at the position (the caller keeps reusing its own object). */
    public void addMonitor(Context context, MonitorData monitor, int position) {
        MonitorData copy = new MonitorData();
        // The copy goes through update with no context, so nothing is broadcast, and its events
        // and actions are deep copies.
        copy.update(null, monitor, null);
        List<MonitorData> list = new ArrayList<>();
        for (MonitorData m : data.myMonitors.monitors.values()) {
            // Any monitor with the same id is dropped, so re-adding one moves it. For example,
            // [a,b,c] with b added at 0 becomes [b,a,c].
            if (m.id == null || !m.id.equals(copy.id)) {
                list.add(m);
            }
        }
        // Clamped into range, so -1 becomes 0, and 10 with two other monitors becomes 2.
        position = Math.max(0, Math.min(position, list.size()));
        list.add(position, copy);
        // Refilled from the list in order, so the map's keys follow the new order.
        data.myMonitors.monitors.clear();
        for (MonitorData m : list) {
            data.myMonitors.monitors.put(m.id, m);
        }
        if (listener != null) {
            listener.onMonitorAdded(copy.id, position, numberOfZonesEnabled(copy));
        }
        broadcast(context, "com.renrilin.advantage.numberOfMonitorUpdate", copy.id);
    }

    public void deleteMonitor(Context context, String id) {
        // The position is found before the removal; an unknown or null id returns without any
        // call.
        int position = new ArrayList<>(data.myMonitors.monitors.keySet()).indexOf(id);
        MonitorData removed = id == null ? null : data.myMonitors.monitors.remove(id);
        if (removed == null) {
            return;
        }
        if (listener != null) {
            listener.onMonitorRemoved(id, position, numberOfZonesEnabled(removed));
        }
        broadcast(context, "com.renrilin.advantage.numberOfMonitorUpdate", id);
    }

    public void setOnMonitorChangeListener(MonitorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Takes the hub's monitors: adds new ones, updates known ones, removes those no longer sent.
     * Each summary is written with the names systemData gives.
     */
    public void update(Context context, Map<String, MonitorData> hubMonitors, SystemData systemData) {
        // Iterates a snapshot of the ids, because deleteMonitor removes from the map.
        for (String id : new ArrayList<>(data.myMonitors.monitors.keySet())) {
            if (!hubMonitors.containsKey(id)) {
                deleteMonitor(context, id);
            }
        }
        for (Map.Entry<String, MonitorData> entry : hubMonitors.entrySet()) {
            MonitorData hubMonitor = entry.getValue();
            if (hubMonitor == null) continue;
            if (hubMonitor.id == null) hubMonitor.id = entry.getKey();
            // The hub keeps no summary the screens can trust: each monitor taken in gets its own.
            MonitorData taken = new MonitorData();
            // Copying leaves the hub's object untouched before the summary is written.
            taken.update(null, hubMonitor, null);
            taken.generateSummary(systemData);
            hubMonitor = taken;
            MonitorData known = getMonitor(hubMonitor.id);
            if (known == null) {
                // Monitors new to the store are appended after the last one.
                addMonitor(context, hubMonitor, numberOfRealMonitor());
            } else if (known.update(context, hubMonitor, null) && listener != null) {
                listener.onMonitorUpdated(known.id, numberOfZonesEnabled(known));
            }
        }
    }

    /** How many of the monitor's condition kinds are switched on. */
    private static int numberOfZonesEnabled(MonitorData monitor) {
        // For example, a monitor with only outside temperature and motion switched on counts 2.
        MonitorEvents e = monitor.events;
        if (e == null) return 0;
        int n = 0;
        for (Boolean on : new Boolean[]{e.suburbTempEnabled, e.zoneTempEnabled, e.hueTempEnabled,
                e.weatherConditionForPvEnabled, e.motionSensorEnabled, e.garageDoorEnabled}) {
            if (on != null && on) n++;
        }
        return n;
    }

    private static void broadcast(Context context, String action, String id) {
        // Without a context nothing is broadcast, but the listener has already been told.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(action);
        intent.putExtra("monitorId", id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
