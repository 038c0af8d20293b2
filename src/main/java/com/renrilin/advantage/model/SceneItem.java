/*
 * Carries one editable row between the stores and the scene and monitor-action editors. Rows are
 * built with only the fields their kind needs, the editor changes enableInScene and the value
 * fields, and the two getItemAs methods turn an included row back into the light or thing record a
 * scene stores.
 */
package com.renrilin.advantage.model;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Intent;

import com.renrilin.advantage.enums.LightPowerState;

/**
 * One row of a store list: a light, thing, aircon, sensor, monitor or a group header. The scene
 * editor marks the rows a scene includes with enableInScene.
 */
public class SceneItem extends Thing {
    public static final int ITEM_LIGHT = 1;
    public static final int ITEM_THING = 2;
    public static final int ITEM_AIRCON = 3;
    public static final int ITEM_SENSOR = 4;
    public static final int ITEM_MONITOR = 5;

    /** 1 light, 2 thing, 3 aircon, 4 sensor, 5 monitor. */
    public Integer itemType;
    /** Sub-type of the row: 1 = light group header, 7 = thing group header, 23 = monitor header. */
    public Integer type;
    public LightPowerState state;
    public Boolean enableInScene;
    public String buttonType;
    public Integer channelDipState;
    /** Group the row belongs to (things), or null. */
    public String groupId;
    public MotionSensor sensor;
    public DataAircon aircon;
    public DataMonitor monitor;

    public SceneItem() {
    }

    /** A group header row for the group. */
    public SceneItem(GroupInfo group) {
        id = group.id;
        name = group.name;
        itemType = ITEM_THING;
        type = DataThing.TYPE_GROUP;
        channelDipState = 0;
    }

    /**
     * Copies only the fields a light record keeps, so groupId, buttonType and channelDipState are
     * not carried over.
     */
    public DataLight getItemAsDataLight() {
        DataLight light = new DataLight();
        light.id = id;
        light.name = name;
        light.state = state;
        light.value = value;
        light.type = type;
        return light;
    }

    /**
     * Keeps the button type, channel state and group, so the saved record still knows which group
     * it sits under.
     */
    public DataThing getItemAsDataThing() {
        DataThing thing = new DataThing();
        thing.id = id;
        thing.name = name;
        thing.value = value;
        thing.type = type;
        thing.buttonType = buttonType;
        thing.channelDipState = channelDipState;
        thing.groupId = groupId;
        return thing;
    }

    /** Tells the lists showing this row that it changed. */
    public void doUpdate(Context context) {
        // The broadcast stays inside this process, and receivers pick out the row by the id in the
        // itemId extra.
        Intent intent = new Intent("com.renrilin.advantage.thingDataUpdate");
        intent.putExtra("itemId", id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
