/*
 * A scene as Gson data: its schedule, its run flags, id-keyed item maps, and a summary. update
 * merges another scene field by field, taking only what src sets and noting each change. The scene
 * editor calls sanitiseData on its copy before update, so items left from a scene edited earlier
 * are not carried over. MasterSceneId builds the four master scenes through the three-argument
 * constructor.
 */
package com.renrilin.advantage.model;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;

/**
 * A scene (hub data in myScenes, and the copy the scene editor works on). Master scenes have the
 * short ids of {@link MasterSceneId}; user scenes have longer ids ("s10001", ...).
 */
public class Scene {
    /** Start and stop times are minutes after midnight, below this value. */
    public static final int MAXIMUM_START_AND_STOP_TIME_VALUE = 24 * 60;

    public String id;
    public String name;
    public Integer startTime;
    public Integer airconStopTime;
    public Boolean airconStopTimeEnabled;
    /** Bit 0 = Sunday ... bit 6 = Saturday. */
    public Integer activeDays;
    public Boolean timerEnabled;
    public Boolean myTimeEnabled;
    /** True asks the hub to run the scene now; null is a plain save. */
    public Boolean runNow;
    public HashMap<String, DataLight> lights;
    public HashMap<String, DataThing> things;
    public HashMap<String, DataAircon> aircons;
    public HashMap<String, DataMonitor> monitors;
    /** What the scene does, as text ("MyAir: ...", "MyLights: ...", ...). */
    public String summary;

    public Scene() {
    }

    /**
     * The lights map is kept as given, not copied.
     */
    public Scene(String id, String name, HashMap<String, DataLight> lights) {
        this.id = id;
        this.name = name;
        this.lights = lights;
    }

    /**
     * Gives the edit copy new, empty item maps before a scene is copied in (update leaves a map the
     * scene does not have as it is), so no items of the scene edited before are carried over.
     */
    public void sanitiseData() {
        // Replaces the maps instead of clearing them, so maps taken from an earlier source scene
        // are left unchanged.
        lights = new HashMap<>();
        things = new HashMap<>();
        aircons = new HashMap<>();
        monitors = new HashMap<>();
    }

    /**
     * Takes every field that src has set; a null field in src leaves this scene's value (e.g. a
     * null name is no name change). Maps are copied. Returns whether anything changed; the names of
     * changed fields go into changes when given. With a context, a change is broadcast as
     * lightSceneUpdate.
     */
    public boolean update(Context context, Scene src, List<String> changes) {
        boolean changed = false;
        // Each field is taken only when src sets it and it differs. changed takes the result of
        // LightData.note, which is also given the field name.
        if (src.id != null && !src.id.equals(id)) { id = src.id; changed = LightData.note(changes, "id"); }
        if (src.name != null && !src.name.equals(name)) { name = src.name; changed = LightData.note(changes, "name"); }
        if (src.startTime != null && !src.startTime.equals(startTime)) { startTime = src.startTime; changed = LightData.note(changes, "startTime"); }
        if (src.airconStopTime != null && !src.airconStopTime.equals(airconStopTime)) { airconStopTime = src.airconStopTime; changed = LightData.note(changes, "airconStopTime"); }
        if (src.airconStopTimeEnabled != null && !src.airconStopTimeEnabled.equals(airconStopTimeEnabled)) { airconStopTimeEnabled = src.airconStopTimeEnabled; changed = LightData.note(changes, "airconStopTimeEnabled"); }
        if (src.activeDays != null && !src.activeDays.equals(activeDays)) { activeDays = src.activeDays; changed = LightData.note(changes, "activeDays"); }
        if (src.timerEnabled != null && !src.timerEnabled.equals(timerEnabled)) { timerEnabled = src.timerEnabled; changed = LightData.note(changes, "timerEnabled"); }
        if (src.myTimeEnabled != null && !src.myTimeEnabled.equals(myTimeEnabled)) { myTimeEnabled = src.myTimeEnabled; changed = LightData.note(changes, "myTimeEnabled"); }
        if (src.runNow != null && !src.runNow.equals(runNow)) { runNow = src.runNow; changed = LightData.note(changes, "runNow"); }
        if (src.summary != null && !src.summary.equals(summary)) { summary = src.summary; changed = LightData.note(changes, "summary"); }
        // Maps are compared before they are replaced, using their JSON. A missing map here differs
        // from any map src sets.
        if (src.lights != null && !sameItems(src.lights, lights)) changed = LightData.note(changes, "lights");
        if (src.things != null && !sameItems(src.things, things)) changed = LightData.note(changes, "things");
        if (src.aircons != null && !sameItems(src.aircons, aircons)) changed = LightData.note(changes, "aircons");
        if (src.monitors != null && !sameItems(src.monitors, monitors)) changed = LightData.note(changes, "monitors");
        // A new map holding the same item objects as src, so later puts on either map do not
        // affect the other.
        if (src.lights != null) lights = new HashMap<>(src.lights);
        if (src.things != null) things = new HashMap<>(src.things);
        if (src.aircons != null) aircons = new HashMap<>(src.aircons);
        if (src.monitors != null) monitors = new HashMap<>(src.monitors);
        if (changed && context != null) {
            Intent intent = new Intent("com.renrilin.advantage.lightSceneUpdate");
            // The extra is named "sceneID", unlike the "monitorId" extra the monitors send.
            intent.putExtra("sceneID", id);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        return changed;
    }

    private static boolean sameItems(HashMap<String, ?> a, HashMap<String, ?> b) {
        Gson gson = new Gson();
        // A null own map always counts as different, even from an empty map.
        return b != null && gson.toJson(a).equals(gson.toJson(b));
    }
}
