package com.renrilin.advantage;

import android.content.Context;
import android.content.SharedPreferences;

import com.renrilin.advantage.model.SystemData;
import com.renrilin.advantage.update.AppState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The systems found and not yet chosen (AppState.systems), one per system name, in the order
 * found. getFirst gives null when there is none. Beside them it keeps the user's systems: every
 * system that has answered on this device, by name, and whether it is reached through the cloud
 * service (found only there) rather than the hub, in the settings "systems"; their number is the
 * number of systems allowed.
 */
public class SystemList implements Iterable<SystemData> {
    private final LinkedHashMap<String, SystemData> systems = new LinkedHashMap<>();

    /** The list AppState holds. */
    public static SystemList getInstance(Context context) {
        return AppState.getInstance().systems;
    }

    /** Number of systems the user has (allowed), found now or before. */
    public int getCount() {
        return known().getAll().size();
    }

    /** The user's system of that name was found only through the cloud service. */
    public boolean isThroughCloud(String name) {
        return name != null && known().getBoolean(name, false);
    }

    /** Keeps a system of the user; one that the hub answers for is reached there. */
    public void remember(String name, boolean throughCloud) {
        SharedPreferences known = known();
        if (!known.contains(name) || (!throughCloud && known.getBoolean(name, false))) {
            known.edit().putBoolean(name, throughCloud).apply();
        }
    }

    /** The system in use answered under a new name. */
    public void rename(String oldName, String newName) {
        known().edit().remove(oldName).putBoolean(newName, isThroughCloud(oldName)).apply();
    }

    private static SharedPreferences known() {
        return MyApp.getAppContext().getSharedPreferences("systems", Context.MODE_PRIVATE);
    }

    public synchronized int size() {
        return systems.size();
    }

    public synchronized SystemData getFirst() {
        return systems.isEmpty() ? null : systems.values().iterator().next();
    }

    public synchronized SystemData get(int index) {
        return new ArrayList<>(systems.values()).get(index);
    }

    /** Adds a system, or replaces the one found before under the same key. */
    public synchronized void add(String key, SystemData systemData) {
        systems.put(key, systemData);
    }

    public synchronized void clear() {
        systems.clear();
    }

    @Override
    public synchronized Iterator<SystemData> iterator() {
        return new ArrayList<>(systems.values()).iterator();
    }
}
