/*
 * Keeps two lists. One is an in-memory, insertion-ordered map of systems found in this search,
 * keyed by name; every access goes through the object's lock. The other is a private preferences
 * file that holds, for each name, a bit mask of where that system answered. getCount,
 * isThroughCloud and remember use only the preferences. The map is what AppState holds and what
 * screens iterate.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.content.SharedPreferences;

import com.renrilin.advantage.model.SystemData;
import com.renrilin.advantage.update.AppState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The systems found and not yet chosen (AppState.systems), one per system name, in the order
 * found. getFirst gives null when there is none. Beside them it keeps the user's systems: every
 * system that has answered on this device, by name, and where it answered (the hub, the cloud
 * service or both), in the settings "systems"; their number is the number of systems allowed.
 */
public class SystemList implements Iterable<SystemData> {
    /**
     * Bit flags stored per name: 1 means seen through the hub, 2 through the cloud, and 3 means
     * both.
     */
    private static final int HUB = 1;
    private static final int CLOUD = 2;
    private final LinkedHashMap<String, SystemData> systems = new LinkedHashMap<>();

    /** The list AppState holds. */
    public static SystemList getInstance(Context context) {
        return AppState.getInstance().systems;
    }

    /** Number of systems the user has (allowed), found now or before. */
    public int getCount() {
        // Counts stored names, not systems found now, so the count survives restarts and an empty
        // search.
        return known().getAll().size();
    }

    /** The user's system of that name was found only through the cloud service. */
    public boolean isThroughCloud(String name) {
        // Only a mask of exactly CLOUD counts, so a system reached both ways (3) is not treated as
        // cloud-only.
        return name != null && known().getInt(name, 0) == CLOUD;
    }

    /**
     * Keeps a system of the user where it answered. The hub, and the cloud service, answer for one
     * system each: another name kept there is that system renamed.
     */
    public void remember(String name, boolean throughCloud) {
        SharedPreferences known = known();
        int place = throughCloud ? CLOUD : HUB;
        int places = known.getInt(name, 0);
        // Nothing is written when this name already carries the place bit.
        if ((places & place) == 0) {
            SharedPreferences.Editor edit = known.edit();
            for (Map.Entry<String, ?> system : known.getAll().entrySet()) {
                // Any other name holding the same place bit is dropped whole, even if it also held
                // the other bit. For example, with A=1 and B=3, remember("C", false) removes both
                // A and B and stores C=1.
                if (((Integer) system.getValue() & place) != 0) {
                    edit.remove(system.getKey());
                }
            }
            // The new bit is OR-ed into the name's old mask: a name at 1 remembered through the
            // cloud becomes 3.
            edit.putInt(name, places | place).apply();
        }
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
        // The values are copied into a list on each call, so the index follows the found order; an
        // index out of range throws IndexOutOfBoundsException.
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
        // Iterates a copy taken under the lock, so callers may loop while other threads add or
        // clear.
        return new ArrayList<>(systems.values()).iterator();
    }
}
