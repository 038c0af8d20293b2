/*
 * Keeps the editing state of one scene and turns it into editor rows. The tab flags choose which
 * stores are read. buildRows makes fresh rows from the live stores with the edited scene laid over
 * them, and the two fill methods copy those rows into the shared list the adapter shows. Callers
 * set the tab flags, by workoutTabItemsToShow or directly, before initStoreItemsAndGroupsForScene.
 * They set the OnRepopulate flags before repopulateStoreItemsAndGroupsForSceneEdit. filledRows
 * mirrors the shared list so a repopulate can still find rows the user changed, and onRowsRefilled
 * runs after every fill.
 */
package com.renrilin.advantage.model;

import com.renrilin.advantage.manager.ThingStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The scene being edited: the one copy the scenes list fills and the editors change and save, the
 * tabs (kinds of items) it controls, and the rows the editor lists for it. The row list is one list
 * object for the store's life: the editor's adapter holds it, so it is always refilled in place.
 */
public class SceneStore {
    /**
     * Holds the store made last; clearInstance drops it.
     */
    private static SceneStore instance;

    private final DataStore stores;

    public final Scene editSceneData = new Scene();
    public boolean newScene;
    /** The system has only one kind of item, so the tabs are not asked for. */
    public boolean oneTabSystemOnly;
    public boolean myPlaceSelected;
    public boolean myAirSelected;
    public boolean myLightsSelected;
    public boolean monitorsSelected;
    /*
     * Set before the tabs are chosen again: the rows of a tab that then newly appears start
     * excluded (disable*) or included (enable*). Each is cleared once a repopulate has used it.
     */
    public boolean disableAllMyPlaceItemsOnRepopulate;
    public boolean enableAllMyAirItemsOnRepopulate;
    public boolean enableAllMyLightsItemsOnRepopulate;
    public boolean disableAllMonitorsItemsOnRepopulate;
    public final ArrayList<SceneItem> itemsAndGroupsForScene = new ArrayList<>();
    /** The rows last filled in: the editor empties the list itself before it asks to repopulate. */
    private final ArrayList<SceneItem> filledRows = new ArrayList<>();

    /**
     * Package-private, so only code in this package builds it, and each new store replaces the
     * static instance.
     */
    SceneStore(DataStore stores) {
        this.stores = stores;
        instance = this;
    }

    /** Forgets the current store; the next app state starts with a new one. */
    public static synchronized void clearInstance() {
        if (instance != null) {
            instance.itemsAndGroupsForScene.clear();
            instance = null;
        }
    }

    /** Selects the tabs for the kinds of items the edited scene already holds. */
    public void workoutTabItemsToShow() {
        Scene scene = editSceneData;
        // The |= only ever turns a tab on, so a tab chosen earlier stays chosen even when the
        // scene holds none of that kind; a null or empty map adds nothing.
        myAirSelected |= scene.aircons != null && !scene.aircons.isEmpty();
        myLightsSelected |= scene.lights != null && !scene.lights.isEmpty();
        myPlaceSelected |= scene.things != null && !scene.things.isEmpty();
        monitorsSelected |= scene.monitors != null && !scene.monitors.isEmpty();
    }

    /**
     * Fills the rows of the selected tabs. With fromScene, a row the edited scene holds is included
     * and shows the scene's settings; otherwise every row starts excluded, with its current state.
     */
    public void initStoreItemsAndGroupsForScene(boolean fromScene) {
        // Cleared and refilled rather than replaced, so the adapter holding this list object sees
        // the new rows.
        itemsAndGroupsForScene.clear();
        itemsAndGroupsForScene.addAll(buildRows(fromScene));
        // filledRows gets the same row objects, not copies, so later edits to a row show in both
        // lists.
        filledRows.clear();
        filledRows.addAll(itemsAndGroupsForScene);
        rowsRefilled();
    }

    /** Told when the rows are refilled in place (the editor's list redraws); null when none. */
    public Runnable onRowsRefilled;

    private void rowsRefilled() {
        if (onRowsRefilled != null) {
            onRowsRefilled.run();
        }
    }

    /**
     * Refills the rows after the tabs were chosen again. Rows already listed keep their state; rows
     * of a newly shown tab are included or excluded as the *OnRepopulate flags say.
     */
    public void repopulateStoreItemsAndGroupsForSceneEdit() {
        // Rows are matched by kind and id, because ids of different kinds may repeat: a light "a"
        // keys as "1/a" and an aircon "a" as "3/a", so neither replaces the other. If two rows
        // share a key, the later one wins.
        Map<String, SceneItem> old = new HashMap<>();
        for (SceneItem item : filledRows) {
            old.put(item.itemType + "/" + item.id, item);
        }
        // Built with fromScene false, so new rows carry live state until the switch below decides
        // whether they are included.
        ArrayList<SceneItem> rows = buildRows(false);
        for (int i = 0; i < rows.size(); i++) {
            SceneItem row = rows.get(i);
            SceneItem kept = old.get(row.itemType + "/" + row.id);
            // The kept row object takes the fresh one's place, so the user's edits and its groupId
            // survive; its live state is not refreshed.
            if (kept != null) {
                rows.set(i, kept);
            } else {
                // buildRows always sets itemType, so the unboxing here has a value; sensor rows
                // are never built, so no case covers them.
                switch (row.itemType) {
                    case SceneItem.ITEM_AIRCON: row.enableInScene = enableAllMyAirItemsOnRepopulate; break;
                    case SceneItem.ITEM_LIGHT: row.enableInScene = enableAllMyLightsItemsOnRepopulate; break;
                    case SceneItem.ITEM_THING: row.enableInScene = !disableAllMyPlaceItemsOnRepopulate; break;
                    case SceneItem.ITEM_MONITOR: row.enableInScene = !disableAllMonitorsItemsOnRepopulate; break;
                }
            }
        }
        itemsAndGroupsForScene.clear();
        itemsAndGroupsForScene.addAll(rows);
        filledRows.clear();
        filledRows.addAll(rows);
        // Runs only after the whole list is in place, because a header's state depends on every
        // row of its group.
        for (SceneItem item : itemsAndGroupsForScene) {
            checkAndUpdateGroupIncludedStateInEditSceneForAnItem(item);
        }
        // Reset after use: with all four false, rows of a newly shown tab start excluded for
        // aircons and lights and included for things and monitors.
        disableAllMyPlaceItemsOnRepopulate = false;
        enableAllMyAirItemsOnRepopulate = false;
        enableAllMyLightsItemsOnRepopulate = false;
        disableAllMonitorsItemsOnRepopulate = false;
        rowsRefilled();
    }

    /** A group header row is included when every row of its group is (and it has rows). */
    public void checkAndUpdateGroupIncludedStateInEditSceneForAnItem(SceneItem item) {
        // Thing headers have type DataThing.TYPE_GROUP and light headers type 1; any other row, or
        // a header without an id, is left unchanged.
        boolean header = (is(item.itemType, SceneItem.ITEM_THING) && is(item.type, DataThing.TYPE_GROUP))
                || (is(item.itemType, SceneItem.ITEM_LIGHT) && is(item.type, 1));
        if (!header || item.id == null) {
            return;
        }
        boolean any = false;
        boolean all = true;
        // Example: a header whose group has three rows, two of them included, ends with all false
        // and is excluded; a header with no rows ends with any false and is excluded too. The
        // header itself is skipped by reference.
        for (SceneItem row : itemsAndGroupsForScene) {
            if (row != item && item.id.equals(row.groupId)) {
                any = true;
                all &= row.enableInScene != null && row.enableInScene;
            }
        }
        item.enableInScene = any && all;
    }

    /**
     * Searches by id alone across all kinds, so the first row with that id wins when kinds share
     * ids; a null id or no match gives null.
     */
    public SceneItem getItemForSceneEdit(String id) {
        if (id == null) {
            return null;
        }
        for (SceneItem item : itemsAndGroupsForScene) {
            if (id.equals(item.id)) {
                return item;
            }
        }
        return null;
    }

    public SceneItem getItemAtPositionForSceneEdit(int position) {
        // An out-of-range position gives null instead of throwing.
        return position >= 0 && position < itemsAndGroupsForScene.size() ? itemsAndGroupsForScene.get(position) : null;
    }

    /**
     * Rows come in a fixed order: aircons in key order, lights in the light store's order, things
     * in the thing store's order, then monitors by position. A kind is built only when its tab
     * flag is set. With fromScene, a row is included exactly when the scene holds an entry under
     * the same id.
     */
    private ArrayList<SceneItem> buildRows(boolean fromScene) {
        Scene scene = editSceneData;
        ArrayList<SceneItem> rows = new ArrayList<>();
        if (myAirSelected) {
            for (Map.Entry<String, Aircon> entry : stores.systemData().aircons.entrySet()) {
                Aircon live = entry.getValue();
                DataAircon inScene = fromScene && scene.aircons != null ? scene.aircons.get(entry.getKey()) : null;
                SceneItem row = new SceneItem();
                row.itemType = SceneItem.ITEM_AIRCON;
                row.type = 0;
                row.id = entry.getKey();
                row.name = live.info.name;
                row.aircon = new DataAircon();
                // The row gets its own snapshot of the live aircon, so laying the scene's settings
                // over it leaves the live data alone.
                row.aircon.updateForSnapshot(live);
                if (inScene != null) {
                    overlay(row.aircon, inScene);
                }
                row.enableInScene = inScene != null;
                rows.add(row);
            }
        }
        if (myLightsSelected) {
            String header = null; // a light belongs to the group header listed above it
            for (String id : stores.lightStore.getLightList()) {
                LightData light = stores.lightStore.getLight(id);
                DataLight inScene = fromScene && scene.lights != null ? scene.lights.get(id) : null;
                SceneItem row = new SceneItem();
                row.itemType = SceneItem.ITEM_LIGHT;
                row.type = light.type;
                row.id = id;
                row.name = light.name;
                // A type-1 light opens a group: it becomes the header, and every later light takes
                // its id as groupId until the next header. Lights before the first header get no
                // group.
                if (is(light.type, 1)) {
                    header = id;
                } else {
                    row.groupId = header;
                }
                // The scene's state and value win field by field; a scene entry with a null field
                // falls back to the live light.
                row.state = inScene != null && inScene.state != null ? inScene.state : light.state;
                row.value = inScene != null && inScene.value != null ? inScene.value : light.value;
                row.enableInScene = inScene != null;
                rows.add(row);
            }
        }
        if (myPlaceSelected) {
            ThingStore things = stores.thingStore;
            for (SceneItem item : things.getItemList()) {
                // The thing store's list also holds rows of other kinds, and only things are
                // taken.
                if (!is(item.itemType, SceneItem.ITEM_THING)) {
                    continue;
                }
                DataThing inScene = fromScene && scene.things != null ? scene.things.get(item.id) : null;
                SceneItem row = new SceneItem();
                row.itemType = SceneItem.ITEM_THING;
                row.type = item.type;
                row.id = item.id;
                row.name = item.name;
                row.groupId = item.groupId;
                row.buttonType = item.buttonType;
                row.channelDipState = item.channelDipState;
                row.value = inScene != null && inScene.value != null ? inScene.value : item.value;
                row.enableInScene = inScene != null;
                rows.add(row);
            }
        }
        if (monitorsSelected) {
            MonitorStore monitorStore = stores.monitorStore;
            for (int i = 0; i < monitorStore.numberOfRealMonitor(); i++) {
                MonitorData monitor = monitorStore.getMonitorAtPosition(i);
                DataMonitor inScene = fromScene && scene.monitors != null ? scene.monitors.get(monitor.id) : null;
                SceneItem row = new SceneItem();
                row.itemType = SceneItem.ITEM_MONITOR;
                row.type = 0;
                row.id = monitor.id;
                row.name = monitor.name;
                row.monitor = new DataMonitor();
                // Filled from the scene entry when there is one, otherwise from the live monitor;
                // nothing is merged field by field as it is for aircons.
                row.monitor.updateMonitorDataForScene(inScene != null ? inScene : monitor);
                row.enableInScene = inScene != null;
                rows.add(row);
            }
        }
        return rows;
    }

    private static boolean is(Integer value, int expected) {
        // Compares a boxed Integer with a constant; null is never equal.
        return value != null && value == expected;
    }

    /** Puts what the scene sets for an aircon over the live snapshot. */
    private static void overlay(DataAircon target, DataAircon scene) {
        // Only non-null scene fields override; anything the scene leaves null keeps the live
        // value.
        DataAirconInfo s = scene.info;
        if (s != null) {
            if (s.state != null) target.info.state = s.state;
            if (s.mode != null) target.info.mode = s.mode;
            if (s.fan != null) target.info.fan = s.fan;
            if (s.setTemp != null) target.info.setTemp = s.setTemp;
            if (s.myZone != null) target.info.myZone = s.myZone;
            if (s.freshAirStatus != null) target.info.freshAirStatus = s.freshAirStatus;
        }
        if (scene.zones != null) {
            // Zones the scene names are replaced by snapshots of the scene's zones, and zones only
            // the live aircon has stay as they were.
            if (target.zones == null) {
                target.zones = new TreeMap<>();
            }
            for (Map.Entry<String, AirconZone> zone : scene.zones.entrySet()) {
                if (zone.getValue() != null) {
                    target.zones.put(zone.getKey(), zone.getValue().snapshot());
                }
            }
        }
    }
}
