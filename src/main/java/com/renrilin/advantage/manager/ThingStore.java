/*
 * Builds the app's flat list of things from the hub's myThings and mySensors: each group header
 * followed by its members, then the ungrouped things, then the motion sensors. update rebuilds the
 * list in full. It reuses row objects whose id and item type match, so views holding a row see its
 * new values. While a block or a drag of a row is active, update keeps only the latest hub data.
 * When both end, takeHeldUpdate applies it and broadcasts thingGroupUpdate and thingDataUpdate.
 * The group and garage door queries scan the same list in order.
 */
package com.renrilin.advantage.manager;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.model.DataThing;
import com.renrilin.advantage.model.GroupInfo;
import com.renrilin.advantage.model.MotionSensor;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.model.SystemData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's things list, in display order: each group header followed by its things, then the
 * things in no group, then the motion sensors. Filled from the hub's myThings and mySensors (the
 * app state broadcasts what changed); hub data held back during a block or drag is broadcast as
 * thingGroupUpdate and thingDataUpdate when it is taken.
 */
public class ThingStore {
    private static ThingStore instance;

    private final ArrayList<SceneItem> items = new ArrayList<>();
    private boolean blocked;
    private String movingItemName = "";
    private SystemData heldUpdate;

    public ThingStore() {
        // Each new store makes itself the static instance that clearInstance empties and drops.
        instance = this;
    }

    /** Forgets the current store; the next app state starts with a new one. */
    public static synchronized void clearInstance() {
        if (instance != null) {
            instance.items.clear();
            instance = null;
        }
    }

    /** The thing, sensor or group header with the id, or null. */
    public SceneItem getItem(String id) {
        if (id == null) {
            return null;
        }
        for (SceneItem item : items) {
            if (id.equals(item.id)) {
                return item;
            }
        }
        return null;
    }

    /** Every row of the list, group headers included. */
    public List<SceneItem> getItemList() {
        // This is the live list, not a copy. update refills it in place, so a list adapter can
        // keep this reference.
        return items;
    }

    public int numberOfGroups() {
        int n = 0;
        for (SceneItem item : items) {
            if (isGroup(item)) n++;
        }
        return n;
    }

    /** The group header at the index (0 = first group), or null for an empty slot. */
    public SceneItem getGroupByNumber(int index) {
        int n = 0;
        for (SceneItem item : items) {
            // n is compared before it is incremented. With index 1, the first header fails (0 ==
            // 1) and the second matches (1 == 1).
            if (isGroup(item) && n++ == index) {
                return item;
            }
        }
        return null;
    }

    public String getGroupIdOfItem(String itemId) {
        SceneItem item = getItem(itemId);
        return item == null ? null : item.groupId;
    }

    /** Adds a group header after the last group. */
    public void addGroup(SceneItem group) {
        int position = 0;
        for (int i = 0; i < items.size(); i++) {
            // position ends up just past the last row that is a header or belongs to a group. For
            // [G1, t1 in G1, t2 ungrouped, sensor] it is 2, so the new header goes before t2. With
            // no groups it is 0, the top of the list.
            if (isGroup(items.get(i)) || items.get(i).groupId != null) {
                position = i + 1;
            }
        }
        items.add(position, group);
    }

    /** Moves the item to the end of the group. */
    public void addItemToGroup(String itemId, String groupId) {
        SceneItem item = getItem(itemId);
        // Nothing changes unless both the item and the group header are listed.
        if (item == null || getItem(groupId) == null) {
            return;
        }
        // The item is taken out first, so the header index and the scan below do not count it.
        items.remove(item);
        item.groupId = groupId;
        // Starts right after the header and skips the group's existing rows. For [G1, a, b, G2],
        // adding c to G1 places it at index 3, before G2.
        int position = items.indexOf(getItem(groupId)) + 1;
        while (position < items.size() && groupId.equals(items.get(position).groupId)) {
            position++;
        }
        items.add(position, item);
    }

    public String getFirstGarageItemIdFromTheItemList() {
        for (SceneItem item : items) {
            // Returns the first garage door in list order, or null when there is none.
            if (isGarageDoor(item)) {
                return item.id;
            }
        }
        return null;
    }

    public int getNumberOfGarageDoor() {
        int n = 0;
        for (SceneItem item : items) {
            if (isGarageDoor(item)) n++;
        }
        return n;
    }

    /** While blocked (e.g. just after a command), hub data is held and taken when the block ends. */
    public void setBlockItemUpdates(Context context, boolean block) {
        blocked = block;
        // Called on both setting and clearing the block. It does nothing while still blocked or
        // dragging.
        takeHeldUpdate(context);
    }

    /**
     * A drag of the named row is under way while moving is true and name is not empty; hub data is
     * held meanwhile. An empty name ends the drag.
     */
    public void itemBeingMoved(Context context, boolean moving, String name) {
        // A null name, or moving set to false, ends the drag.
        movingItemName = moving && name != null ? name : "";
        takeHeldUpdate(context);
    }

    /** Takes the hub's things, groups and sensors into the list. */
    public void update(Context context, SystemData data) {
        // Only the latest data is held. A second update during a block replaces the first one.
        if (blocked || !movingItemName.isEmpty()) {
            heldUpdate = data;
            return;
        }
        // Rows listed before this update, by id, so reuse can keep the same objects.
        Map<String, SceneItem> old = new HashMap<>();
        for (SceneItem item : items) {
            old.put(item.id, item);
        }
        ArrayList<SceneItem> rows = new ArrayList<>();
        ArrayList<String> placed = new ArrayList<>();
        // Groups named in groupsOrder come first, in that order. Groups missing from it follow in
        // the groups map's iteration order.
        List<String> groupOrder = new ArrayList<>(data.myThings.groupsOrder);
        for (String groupId : data.myThings.groups.keySet()) {
            if (!groupOrder.contains(groupId)) groupOrder.add(groupId);
        }
        for (String groupId : groupOrder) {
            GroupInfo group = data.myThings.groups.get(groupId);
            // An id in groupsOrder that has no group is skipped. A group without an id takes its
            // map key.
            if (group == null) continue;
            if (group.id == null) group.id = groupId;
            SceneItem header = new SceneItem(group);
            rows.add(reuse(old, header));
            // Members are itemsOrder first, or none when it is null. Then come things whose
            // groupId names this group but which are missing from itemsOrder.
            List<String> members = new ArrayList<>(group.itemsOrder == null ? new ArrayList<>() : group.itemsOrder);
            for (DataThing thing : data.myThings.things.values()) {
                if (groupId.equals(thing.groupId) && !members.contains(thing.id)) members.add(thing.id);
            }
            for (String thingId : members) {
                DataThing thing = data.myThings.things.get(thingId);
                // placed keeps a thing listed under two groups from appearing twice, so the first
                // group wins. Ids with no matching thing are skipped.
                if (thing != null && !placed.contains(thingId)) {
                    rows.add(reuse(old, row(thingId, thing, groupId)));
                    placed.add(thingId);
                }
            }
        }
        // Things not placed under any group follow, without a group id. This includes things whose
        // groupId names a group the hub did not send.
        for (Map.Entry<String, DataThing> entry : data.myThings.things.entrySet()) {
            if (!placed.contains(entry.getKey()) && entry.getValue() != null) {
                rows.add(reuse(old, row(entry.getKey(), entry.getValue(), null)));
            }
        }
        // Sensors are ordered the same way as groups: sensorsOrder first, then the rest of the
        // map.
        List<String> sensorOrder = new ArrayList<>(data.mySensors.sensorsOrder);
        for (String sensorId : data.mySensors.sensors.keySet()) {
            if (!sensorOrder.contains(sensorId)) sensorOrder.add(sensorId);
        }
        for (String sensorId : sensorOrder) {
            MotionSensor sensor = data.mySensors.sensors.get(sensorId);
            if (sensor == null) continue;
            SceneItem row = new SceneItem();
            row.itemType = SceneItem.ITEM_SENSOR;
            row.type = 0;
            row.id = sensorId;
            row.name = sensor.name;
            row.sensor = sensor;
            if (sensor.id == null) sensor.id = sensorId;
            rows.add(reuse(old, row));
        }
        // The live list is swapped to the new rows only after all of them are built.
        items.clear();
        items.addAll(rows);

    }

    private void takeHeldUpdate(Context context) {
        // Runs only when neither a block nor a drag is active and there is held data.
        if (!blocked && movingItemName.isEmpty() && heldUpdate != null) {
            SystemData held = heldUpdate;
            // The field is cleared before update, so the held data is applied once.
            heldUpdate = null;
            update(context, held);
            // the hub data's own broadcasts went out while this data was held
            if (context != null) {
                // Without a context the list is still rebuilt, but nothing is broadcast.
                LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
                broadcaster.sendBroadcast(new Intent("com.renrilin.advantage.thingGroupUpdate"));
                broadcaster.sendBroadcast(new Intent("com.renrilin.advantage.thingDataUpdate"));
            }
        }
    }

    private static SceneItem row(String id, DataThing thing, String groupId) {
        SceneItem row = new SceneItem();
        row.itemType = SceneItem.ITEM_THING;
        // The thing's own id wins. The map key is used only when the thing has none.
        row.id = thing.id != null ? thing.id : id;
        row.name = thing.name;
        row.value = thing.value;
        row.type = thing.type;
        row.buttonType = thing.buttonType;
        row.channelDipState = thing.channelDipState;
        row.groupId = groupId;
        return row;
    }

    /** Keeps the row object already listed under the id (holders may refer to it), with new values. */
    private static SceneItem reuse(Map<String, SceneItem> old, SceneItem fresh) {
        SceneItem known = old.get(fresh.id);
        // A row is reused only for the same id and the same item type. A sensor and a thing that
        // share an id each get their own object.
        if (known == null || known.itemType == null || !known.itemType.equals(fresh.itemType)) {
            return fresh;
        }
        // The known row keeps its id and item type and takes the new display values.
        known.name = fresh.name;
        known.value = fresh.value;
        known.type = fresh.type;
        known.buttonType = fresh.buttonType;
        known.channelDipState = fresh.channelDipState;
        known.groupId = fresh.groupId;
        known.sensor = fresh.sensor;
        return known;
    }

    private static boolean isGroup(SceneItem item) {
        // The null checks come before unboxing, so rows without a type or item type never match.
        return item.type != null && item.type == DataThing.TYPE_GROUP && item.itemType != null && item.itemType == SceneItem.ITEM_THING;
    }

    private static boolean isGarageDoor(SceneItem item) {
        return item.type != null && item.type == DataThing.TYPE_GARAGE_DOOR && item.itemType != null && item.itemType == SceneItem.ITEM_THING;
    }
}
