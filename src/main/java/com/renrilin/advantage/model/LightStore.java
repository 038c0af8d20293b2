/*
 * Keeps the hub's lights in a map keyed by light id, whose insertion order is the list order the
 * screens show. Each hub map goes through update, which does three things in turn: it removes ids
 * the hub no longer sends, it adds or refreshes the rest, and it rebuilds the map in the hub's key
 * order. It tells the single listener at every step and sends its broadcasts once at the end.
 * While updates are blocked, only the newest hub map is held, and it is replayed when the block
 * ends. A separate alarm-edit list holds copies of the lights, so the alarm editor changes those
 * and never the stored ones.
 */
package com.renrilin.advantage.model;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's lights in hub order, and the favourite scene ids. Changes are told to the one change
 * listener and broadcast as lightDataUpdate (and lightGroupUpdate when a group's entry changed).
 */
public class LightStore {
    /** The things summary has four favourite scene slots. */
    public static final int MAX_NO_OF_FAVOURITE_SCENES = 4;

    /**
     * Positions passed to these calls are indexes into the light order as it stands at the moment
     * of each call.
     */
    public interface LightChangeListener {
        void onLightMoved(String name, int fromIdx, int toPos);

        void onLightUpdated(int idx);

        void onLightsAdded(String name, int position, int numberAdded);

        void onLightsRemoved(String name, int fromPosition, int numberRemoved);

        void requestScrollToPosition(int position);
    }

    /**
     * Set by every constructor, so the newest store wins; clearInstance is its only reader here.
     */
    private static LightStore instance;

    /** Favourite scene ids in slot order (kept by ActiveFragmentHelper in the "ui" preferences). */
    public List<String> favScenes = new ArrayList<>();

    /**
     * Iteration order is the list order, and update rebuilds it to follow the hub's order.
     */
    private final LinkedHashMap<String, LightData> lights = new LinkedHashMap<>();
    /**
     * Holds copies rather than the stored lights, and startAlarmEdit rebuilds it each time.
     */
    private final ArrayList<LightData> alarmEdit = new ArrayList<>();
    private LightChangeListener listener;
    private boolean blocked;
    /**
     * Only the latest blocked map is kept. An earlier one is dropped, because update always takes
     * the full set of lights.
     */
    private Map<String, LightData> heldUpdate;

    public LightStore() {
        instance = this;
    }

    /** Forgets the current store; the next app state starts with a new one. */
    public static synchronized void clearInstance() {
        // The lists are cleared in place, so anyone still holding the old store sees it empty.
        if (instance != null) {
            instance.lights.clear();
            instance.favScenes.clear();
            instance.listener = null;
            instance = null;
        }
    }

    /** Reads the favourite scene ids the user starred (ActiveFragmentHelper's "favouriteScenes"). */
    public void initFavouritesScenes(Context context) {
        favScenes.clear();
        // A missing key reads as an empty string, which leaves favScenes empty. Otherwise the text
        // is split on each comma in stored order.
        String stored = context.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("favouriteScenes", "");
        if (!TextUtils.isEmpty(stored)) {
            favScenes.addAll(Arrays.asList(stored.split(",")));
        }
    }

    /** Light ids in list order. */
    public List<String> getLightList() {
        // Returns a copy, so callers cannot reorder the store through it.
        return new ArrayList<>(lights.keySet());
    }

    public LightData getLight(String id) {
        // A null id gives null without a map lookup.
        return id == null ? null : lights.get(id);
    }

    /** The light at a position of the alarm-edit list, or null. */
    public LightData getLightAtPositionForAlarmEdit(int position) {
        // Negative or too-large positions give null instead of throwing.
        if (position < 0 || position >= alarmEdit.size()) {
            return null;
        }
        return alarmEdit.get(position);
    }

    /**
     * Starts the alarm-edit list afresh: copies of the lights in list order, for the alarm editor to
     * change, each with the state and level that the saved alarm gives it (when one is saved).
     */
    public ArrayList<LightData> startAlarmEdit(SystemData.LightsAlarm saved) {
        alarmEdit.clear();
        for (LightData light : lights.values()) {
            LightData copy = new LightData();
            // Filled from the stored light through update with a null context and no changes list.
            copy.update(null, light, null);
            // Lights the saved alarm does not name keep the state and value of the stored light.
            DataLight alarmLight = saved != null ? saved.lights.get(light.id) : null;
            if (alarmLight != null) {
                copy.state = alarmLight.state;
                copy.value = alarmLight.value;
            }
            alarmEdit.add(copy);
        }
        // Returns the internal list itself, so the editor's changes are what
        // getLightAtPositionForAlarmEdit later returns.
        return alarmEdit;
    }

    public void setOnLightChangeListener(LightChangeListener listener) {
        this.listener = listener;
    }

    /** While blocked, lights from the hub are held back and taken when the block ends. */
    public void setBlockLightUpdates(Context context, boolean block) {
        blocked = block;
        // heldUpdate is cleared before the replay, so the held map is taken exactly once.
        if (!block && heldUpdate != null) {
            Map<String, LightData> held = heldUpdate;
            heldUpdate = null;
            update(context, held);
        }
    }

    /** Takes the hub's lights: adds new ones, updates known ones, removes those no longer sent. */
    public void update(Context context, Map<String, LightData> hubLights) {
        if (blocked) {
            // Replaces any map held earlier; nothing else happens until the block ends.
            heldUpdate = hubLights;
            return;
        }
        boolean changed = false;
        boolean groupChanged = false;
        // Walks a snapshot of the ids from the end, so each reported index is still right after
        // later removals. For example, with [a,b,c] where b and c are gone, c is reported at 2 and
        // then b at 1.
        List<String> order = new ArrayList<>(lights.keySet());
        for (int i = order.size() - 1; i >= 0; i--) {
            String id = order.get(i);
            if (!hubLights.containsKey(id)) {
                LightData gone = lights.remove(id);
                changed = true;
                groupChanged |= isGroup(gone);
                if (listener != null) listener.onLightsRemoved(gone.name, i, 1);
            }
        }
        int position = 0;
        // firstAdded is the index, among non-null hub entries, of the first light new to the
        // store; -1 means nothing was added.
        int firstAdded = -1;
        for (Map.Entry<String, LightData> entry : hubLights.entrySet()) {
            LightData hubLight = entry.getValue();
            if (hubLight == null) continue;
            // A hub light without an id takes its map key.
            if (hubLight.id == null) hubLight.id = entry.getKey();
            LightData known = lights.get(hubLight.id);
            if (known == null) {
                LightData light = new LightData();
                light.update(null, hubLight, null);
                lights.put(light.id, light);
                changed = true;
                groupChanged |= isGroup(light);
                if (firstAdded < 0) firstAdded = position;
                // New lights go at the end of the map for now, so the reported position is the
                // last index; the reorder step below moves them into place.
                if (listener != null) listener.onLightsAdded(light.name, lights.size() - 1, 1);
            } else if (known.update(null, hubLight, null)) {
                changed = true;
                groupChanged |= isGroup(known);
                // The index comes from a fresh copy of the keys, which costs a linear scan for
                // each updated light.
                if (listener != null) listener.onLightUpdated(new ArrayList<>(lights.keySet()).indexOf(known.id));
            }
            position++;
        }
        // follow the hub's order
        List<String> before = new ArrayList<>(lights.keySet());
        // after is the hub's key order, limited to ids the store now holds.
        List<String> after = new ArrayList<>();
        for (String id : hubLights.keySet()) {
            if (lights.containsKey(id)) after.add(id);
        }
        // The map is rebuilt only when the order differs. Clearing and refilling it resets the
        // insertion order.
        if (!before.equals(after)) {
            LinkedHashMap<String, LightData> ordered = new LinkedHashMap<>();
            for (String id : after) ordered.put(id, lights.get(id));
            lights.clear();
            lights.putAll(ordered);
            changed = true;
            if (listener != null) {
                for (int to = 0; to < after.size(); to++) {
                    // Every move is reported against the old order. For example, with before
                    // [a,b,c] and after [c,a,b], the calls are c 2→0, a 0→1 and b 1→2.
                    int from = before.indexOf(after.get(to));
                    if (from != to) listener.onLightMoved(lights.get(after.get(to)).name, from, to);
                }
            }
        }
        // Comes after the reorder, so the scroll target is the light's final position.
        if (firstAdded >= 0 && listener != null) {
            listener.requestScrollToPosition(firstAdded);
        }
        if (changed && context != null) {
            // Sent once per update however many lights changed, and never without a context.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.renrilin.advantage.lightDataUpdate"));
        }
        if (groupChanged && context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.renrilin.advantage.lightGroupUpdate"));
        }
    }

    /** A light group's own entry (type 1) among the lights. */
    private static boolean isGroup(LightData light) {
        // type is boxed, so it is checked for null before it is compared with 1.
        return light.type != null && light.type == 1;
    }
}
