/*
 * Singleton that turns local edits into hub commands through NativeConnectionManager, with the
 * changed object serialised by Gson. sendThingValue can also write the new value into both the
 * given Thing and the hub data's DataThing under the AppState lock. It then broadcasts
 * thingDataUpdate, so lists redraw before the hub replies. nextId scans the hub data's group and
 * thing ids to find the next free number.
 */
package com.renrilin.advantage.things;

import android.content.Context;

import com.google.gson.Gson;
import com.renrilin.advantage.manager.NativeConnectionManager;
import com.renrilin.advantage.model.DataThing;
import com.renrilin.advantage.model.MotionSensor;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.model.SystemData;
import com.renrilin.advantage.model.Thing;
import com.renrilin.advantage.update.AppState;

/**
 * Sends changes of things, groups and sensors to the hub: setThing?json=, setLight?json=,
 * setSensor?json= (the changed fields only) and setNewGroupThingName?id=&amp;name=.
 */
public class CommandSender {
    private static final CommandSender instance = new CommandSender();
    private final Gson gson = new Gson();

    public static CommandSender getInstance() {
        return instance;
    }

    /**
     * Sets a thing to value (e.g. a garage door 100 up, 0 down; a blind its opening). With
     * setLocally the value shows at once, before the hub reports back; with send it goes to the hub.
     */
    public void sendThingValue(Context context, AppState appState, Thing thing, int value, boolean setLocally, boolean send) {
        // A thing without an id can be neither found in the data nor addressed on the hub, so
        // nothing is done.
        if (thing == null || thing.id == null) {
            return;
        }
        if (setLocally) {
            synchronized (AppState.class) {
                thing.value = value;
                // The hub data's copy is updated too, so anything that rebuilds from the data
                // shows the new value before the hub reports it.
                DataThing stored = appState.data.myThings.things.get(thing.id);
                if (stored != null) {
                    stored.value = value;
                }
            }
            NativeConnectionManager.broadcast(context, "thingDataUpdate");
        }
        if (send) {
            // A fresh DataThing is built rather than sending the stored one, so only id and value
            // are filled in.
            DataThing update = new DataThing();
            update.id = thing.id;
            update.value = value;
            NativeConnectionManager.getInstance().sendCommand(context, "setThing", "json=" + gson.toJson(update));
        }
    }

    /** Sends a store item's name and look: a group is renamed, a light or thing updated. */
    public void sendItemUpdate(Context context, SceneItem item) {
        NativeConnectionManager hub = NativeConnectionManager.getInstance();
        // Group is checked first, by type, so a group is always renamed, whatever its itemType.
        if (item.type != null && item.type == DataThing.TYPE_GROUP) {
            hub.sendCommand(context, "setNewGroupThingName", "id=" + item.id + "&name=" + item.name);
        } else if (item.itemType != null && item.itemType == SceneItem.ITEM_LIGHT) {
            hub.sendCommand(context, "setLight", "json=" + gson.toJson(item.getItemAsDataLight()));
        } else {
            hub.sendCommand(context, "setThing", "json=" + gson.toJson(item.getItemAsDataThing()));
        }
    }

    public void sendSensorRename(Context context, MotionSensor sensor) {
        NativeConnectionManager.getInstance().sendCommand(context, "setSensor", "json=" + gson.toJson(sensor));
    }

    /** A new id: prefix and the number after the highest one in use with that prefix among groups and things. */
    public String nextId(String prefix) {
        int highest = 0;
        synchronized (AppState.class) {
            SystemData data = AppState.getInstance().data;
            for (String id : data.myThings.groups.keySet()) {
                highest = Math.max(highest, number(prefix, id));
            }
            for (String id : data.myThings.things.keySet()) {
                highest = Math.max(highest, number(prefix, id));
            }
        }
        return prefix + (highest + 1);
    }

    /**
     * Returns the number after prefix, or 0 when the id is null, has another prefix, or its rest
     * is not an int (a rest too large for an int included). A negative rest parses but never beats
     * the starting 0.
     */
    private static int number(String prefix, String id) {
        if (id != null && id.startsWith(prefix)) {
            try {
                return Integer.parseInt(id.substring(prefix.length()));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
