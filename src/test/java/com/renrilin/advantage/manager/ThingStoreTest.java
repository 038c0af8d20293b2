/*
 * Checks ThingStore on its own, passing null where a context goes, against hand-built SystemData.
 * data() makes five things, two groups and one motion sensor, with t4 left out of its group's
 * order on purpose. The tests check three things: the flat row order the store derives, how hub
 * updates are held while blocked or dragged, and where a new group and its thing land.
 */
package com.renrilin.advantage.manager;

import com.renrilin.advantage.model.DataThing;
import com.renrilin.advantage.model.GroupInfo;
import com.renrilin.advantage.model.MotionSensor;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.model.SystemData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class ThingStoreTest {

    /** Rows: each group in groupsOrder with its things (itemsOrder first), then things in no group, then sensors. */
    @Test
    public void rowsFollowTheHubsOrder() {
        ThingStore store = new ThingStore();
        store.update(null, data());
        // Trace: groupsOrder puts m2 first with its itemsOrder [t3], then m1 with [t2, t1]. t4
        // names m1 as its group but is missing from m1's itemsOrder, so it follows the listed
        // ones. t9 has no group, and sensor s1 comes last.
        assertEquals(Arrays.asList("m2", "t3", "m1", "t2", "t1", "t4", "t9", "s1"), ids(store));
        assertEquals("m1", store.getGroupIdOfItem("t1"));
        // Number 1 gives m1, the second entry in groupsOrder, so group numbers count from 0.
        assertEquals("m1", store.getGroupByNumber(1).id);
        assertEquals(2, store.numberOfGroups());
        // t3 is the first garage door in row order, even though t1 was put into the map first.
        assertEquals("t3", store.getFirstGarageItemIdFromTheItemList());
        assertEquals(2, store.getNumberOfGarageDoor());
        assertEquals((Integer) SceneItem.ITEM_SENSOR, store.getItem("s1").itemType);
        assertEquals("Hall", store.getItem("s1").name);
    }

    /** Hub data is held while updates are blocked or a row is dragged, and taken when both end; rows keep their objects. */
    @Test
    public void updatesHeldWhileBlockedOrDragged() {
        ThingStore store = new ThingStore();
        store.update(null, data());
        SceneItem garage = store.getItem("t1");
        SystemData renamed = data();
        renamed.myThings.things.get("t1").name = "Door";
        // Both holds are set so the test can show that lifting only one of them is not enough.
        store.setBlockItemUpdates(null, true);
        store.itemBeingMoved(null, true, "Blind");
        store.update(null, renamed);
        store.setBlockItemUpdates(null, false);
        // The block is lifted but the drag still holds, so the renamed data is not taken yet.
        assertEquals("Garage", garage.name);
        // In this test, the call with an empty name is the one that ends the drag.
        store.itemBeingMoved(null, true, "");
        // Once both holds end, the held data is applied to the existing row object rather than to
        // a new one.
        assertEquals("Door", garage.name);
        assertSame(garage, store.getItem("t1"));
    }

    /** A new group goes after the last group's things; a thing added to it moves under it. */
    @Test
    public void newGroupTakesItsThing() {
        ThingStore store = new ThingStore();
        store.update(null, data());
        GroupInfo group = new GroupInfo();
        group.id = "m3";
        group.name = "New";
        store.addGroup(new SceneItem(group));
        // t4 leaves m1 and, as the expected order shows, goes under m3, which sits after m1's rows
        // but before the ungrouped t9.
        store.addItemToGroup("t4", "m3");
        assertEquals(Arrays.asList("m2", "t3", "m1", "t2", "t1", "m3", "t4", "t9", "s1"), ids(store));
        assertEquals("m3", store.getGroupIdOfItem("t4"));
    }

    private static List<String> ids(ThingStore store) {
        List<String> ids = new ArrayList<>();
        for (SceneItem item : store.getItemList()) {
            ids.add(item.id);
        }
        return ids;
    }

    private static SystemData data() {
        SystemData data = new SystemData();
        thing(data, "t1", "Garage", DataThing.TYPE_GARAGE_DOOR, "m1");
        thing(data, "t2", "Blind", 2, "m1");
        thing(data, "t3", "Gate", DataThing.TYPE_GARAGE_DOOR, "m2");
        // t4 claims m1 here but is not listed in m1's itemsOrder below.
        thing(data, "t4", "Pump", 2, "m1");
        thing(data, "t9", "Loose", 2, null);
        group(data, "m1", "t2", "t1");
        group(data, "m2", "t3");
        data.myThings.groupsOrder.add("m2");
        data.myThings.groupsOrder.add("m1");
        MotionSensor sensor = new MotionSensor();
        sensor.name = "Hall";
        data.mySensors.sensors.put("s1", sensor);
        return data;
    }

    private static void thing(SystemData data, String id, String name, int type, String groupId) {
        DataThing thing = new DataThing();
        thing.id = id;
        thing.name = name;
        thing.type = type;
        thing.groupId = groupId;
        thing.value = 0;
        data.myThings.things.put(id, thing);
    }

    private static void group(SystemData data, String id, String... things) {
        GroupInfo group = new GroupInfo();
        group.id = id;
        group.name = id;
        group.itemsOrder = new ArrayList<>(Arrays.asList(things));
        data.myThings.groups.put(id, group);
    }
}
