/*
 * Keeps the app's scenes: master scenes in a map by id and user scenes in a list by position.
 * addScene and deleteScene change them and report to the single listener, with index -1 and page
 * for master scenes. Unless paused, they broadcast lightSceneUpdate with the scene id, or
 * numberOfLightSceneUpdate when the user list grows or shrinks. update merges a map of hub scenes
 * through those same methods, and while blocked it holds only the latest map.
 * MasterSceneId.isMasterId decides which scenes are masters.
 */
package com.renrilin.advantage.model;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The app's list of scenes: the master scenes by id and the user scenes in list order. Changes are
 * told to the one change listener and, unless paused, broadcast (lightSceneUpdate with "sceneID",
 * numberOfLightSceneUpdate when scenes come or go).
 */
public class LightScenes {

    public interface OnSceneChangeListener {
        void onSceneUpdated(String sceneId, int index);

        void onSceneAdded(String sceneId, int index, int pageIndex);

        void onSceneRemoved(String sceneId, int index, int pageIndex);
    }

    /** User scenes shown per page of the scenes list. */
    static final int SCENES_PER_PAGE = 8;

    private final HashMap<String, Scene> masterScenes = new HashMap<>();
    private final ArrayList<Scene> scenes = new ArrayList<>();
    /**
     * Only one listener. Setting another replaces it.
     */
    private OnSceneChangeListener listener;
    /**
     * Pausing stops broadcasts only. The listener is still called.
     */
    private boolean paused;
    private boolean blocked;
    private Map<String, Scene> heldUpdate;

    public Scene getScene(String id) {
        if (id == null) {
            return null;
        }
        // A master scene wins over a user scene with the same id.
        Scene master = masterScenes.get(id);
        if (master != null) {
            return master;
        }
        int index = indexOf(id);
        return index >= 0 ? scenes.get(index) : null;
    }

    public Scene getMasterScene(String id) {
        return id == null ? null : masterScenes.get(id);
    }

    /** The user scene at a list position, or null for the free slot after the last one. */
    public Scene getSceneAtPosition(int position) {
        // Any position outside the list, such as size, gives null.
        return position >= 0 && position < scenes.size() ? scenes.get(position) : null;
    }

    public int numberOfRealScenes() {
        return scenes.size();
    }

    /** True when a scene already has this name (case and surrounding blanks ignored). */
    public boolean checkDuplicateName(String name) {
        if (name == null) {
            return false;
        }
        for (Scene scene : scenes) {
            // Leading and trailing spaces are trimmed on both sides, so " Evening " matches
            // "evening". A scene without a name compares against null and never matches.
            if (name.trim().equalsIgnoreCase(scene.name == null ? null : scene.name.trim())) {
                return true;
            }
        }
        for (Scene scene : masterScenes.values()) {
            if (name.trim().equalsIgnoreCase(scene.name == null ? null : scene.name.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Adds a copy of the scene (a master scene by id, a user scene at the index). */
    public void addScene(Context context, Scene scene, int index) {
        // The list keeps a new Scene filled from the given one through update, not the caller's
        // object.
        Scene copy = new Scene();
        copy.update(null, scene, null);
        // A master scene goes into the map, replacing one with the same id, and is reported with
        // index -1.
        if (MasterSceneId.isMasterId(scene.id)) {
            masterScenes.put(scene.id, copy);
            changed(context, scene.id, -1);
            return;
        }
        int existing = indexOf(scene.id);
        // A user scene already listed is updated where it stands. The index argument is ignored.
        if (existing >= 0) {
            scenes.get(existing).update(null, scene, null);
            changed(context, scene.id, existing);
            return;
        }
        // The index is clamped to the list. With 5 scenes, -3 becomes 0 and 50 becomes 5, which
        // appends.
        index = Math.max(0, Math.min(index, scenes.size()));
        scenes.add(index, copy);
        if (listener != null) {
            listener.onSceneAdded(scene.id, index, index / SCENES_PER_PAGE);
        }
        broadcast(context, "com.renrilin.advantage.numberOfLightSceneUpdate", null);
    }

    public void deleteScene(Context context, String id) {
        if (id == null) {
            return;
        }
        // Removing a master scene counts as a change with index -1. The number of scenes is not
        // broadcast.
        if (masterScenes.remove(id) != null) {
            changed(context, id, -1);
            return;
        }
        int index = indexOf(id);
        if (index >= 0) {
            scenes.remove(index);
            if (listener != null) {
                listener.onSceneRemoved(id, index, index / SCENES_PER_PAGE);
            }
            broadcast(context, "com.renrilin.advantage.numberOfLightSceneUpdate", null);
        }
    }

    /**
     * Takes the hub's scenes: new ones are added, known ones updated, a scene with an empty name
     * or no longer sent is removed. While updates are blocked the hub's scenes are held and taken
     * when the block ends.
     */
    public void update(Context context, Map<String, Scene> hubScenes) {
        // Only the latest map is held. A later update during the block replaces it.
        if (blocked) {
            heldUpdate = hubScenes;
            return;
        }
        for (Map.Entry<String, Scene> entry : hubScenes.entrySet()) {
            Scene hubScene = entry.getValue();
            if (hubScene == null) {
                continue;
            }
            if (hubScene.id == null) {
                // A scene without an id takes its map key.
                hubScene.id = entry.getKey();
            }
            // An empty name, but not a null one, means the hub has deleted the scene.
            if (hubScene.name != null && hubScene.name.isEmpty()) {
                deleteScene(context, hubScene.id);
                continue;
            }
            Scene known = getScene(hubScene.id);
            if (known == null) {
                addScene(context, hubScene, scenes.size());
            } else if (known.update(null, hubScene, null)) {
                // indexOf gives -1 for a master scene, the same index addScene uses.
                changed(context, hubScene.id, indexOf(hubScene.id));
            }
        }
        // The loop walks a copy of the keys, because deleteScene removes from the map.
        for (String id : new ArrayList<>(masterScenes.keySet())) {
            if (!hubScenes.containsKey(id)) {
                deleteScene(context, id);
            }
        }
        // The loop walks a copy of the list, because deleteScene removes from the list.
        Iterator<Scene> it = new ArrayList<>(scenes).iterator();
        while (it.hasNext()) {
            Scene scene = it.next();
            if (!hubScenes.containsKey(scene.id)) {
                deleteScene(context, scene.id);
            }
        }
    }

    /** While paused nothing is broadcast; unpausing broadcasts once so lists redraw. */
    public void setScenesPaused(Context context, boolean paused) {
        this.paused = paused;
        // Resuming sends one count broadcast, so lists redraw after any changes missed while
        // paused.
        if (!paused) {
            broadcast(context, "com.renrilin.advantage.numberOfLightSceneUpdate", null);
        }
    }

    /** While blocked, scenes from the hub are held back (e.g. while a scene is being edited). */
    public void setBlockSceneUpdates(Context context, boolean block) {
        blocked = block;
        // Ending the block applies the held map once. It is cleared before update runs.
        if (!block && heldUpdate != null) {
            Map<String, Scene> held = heldUpdate;
            heldUpdate = null;
            update(context, held);
        }
    }

    public void setOnSceneChangeListener(OnSceneChangeListener listener) {
        this.listener = listener;
    }

    private int indexOf(String id) {
        for (int i = 0; i < scenes.size(); i++) {
            // Scenes without an id are never found.
            if (scenes.get(i).id != null && scenes.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private void changed(Context context, String id, int index) {
        if (listener != null) {
            listener.onSceneUpdated(id, index);
        }
        broadcast(context, "com.renrilin.advantage.lightSceneUpdate", id);
    }

    private void broadcast(Context context, String action, String sceneId) {
        // Nothing is sent while paused or without a context.
        if (paused || context == null) {
            return;
        }
        Intent intent = new Intent(action);
        if (sceneId != null) {
            intent.putExtra("sceneID", sceneId);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
