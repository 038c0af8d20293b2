package com.renrilin.advantage;

import android.content.Context;

import com.renrilin.advantage.model.SystemData;
import com.renrilin.advantage.update.AppState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The systems found and not yet chosen (AppState.systems), one per system name, in the order
 * found. getFirst gives null when there is none.
 */
public class SystemList implements Iterable<SystemData> {
    private final LinkedHashMap<String, SystemData> systems = new LinkedHashMap<>();

    /** The list AppState holds. */
    public static SystemList getInstance(Context context) {
        return AppState.getInstance().systems;
    }

    /** Number of systems to choose from. */
    public synchronized int getCount() {
        return systems.size();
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
