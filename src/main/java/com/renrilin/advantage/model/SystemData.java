/*
 * Holds the hub's whole system state as plain fields filled by Gson, with one nested class per
 * section to match the document's nesting. The LinkedHashMap sections keep entries in the order
 * the document lists them, while aircons are kept sorted by key. The only behaviour is clear,
 * which swaps every section for a new empty one.
 */
package com.renrilin.advantage.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * The hub's system data, parsed by Gson from getSystemData. Field names are the wire names.
 * Every part starts empty (Gson keeps these defaults for parts a document leaves out), so callers
 * can read sizes without null checks.
 */
public class SystemData {
    public SystemInfo system = new SystemInfo();
    /** Aircons by key ("ac1", "ac2", ...), sorted so the first key is the first aircon. */
    public TreeMap<String, Aircon> aircons = new TreeMap<>();
    public MyLights myLights = new MyLights();
    public MyThings myThings = new MyThings();
    public MySensors mySensors = new MySensors();
    public MyMonitors myMonitors = new MyMonitors();
    public MyScenes myScenes = new MyScenes();
    /** The lights alarm last saved with setLightsAlarm; null while none is saved. */
    public LightsAlarm myLightsAlarm;

    public static class MyLights {
        public LinkedHashMap<String, LightData> lights = new LinkedHashMap<>();
    }

    public static class MyThings {
        public LinkedHashMap<String, DataThing> things = new LinkedHashMap<>();
        /**
         * Group details by id, with groupsOrder giving the order to show them in.
         */
        public LinkedHashMap<String, GroupInfo> groups = new LinkedHashMap<>();
        /** Group ids in display order. */
        public List<String> groupsOrder = new ArrayList<>();
    }

    public static class MySensors {
        public LinkedHashMap<String, MotionSensor> sensors = new LinkedHashMap<>();
        /**
         * Sensor ids in display order, next to the sensors map keyed by the same ids.
         */
        public List<String> sensorsOrder = new ArrayList<>();
    }

    public static class MyMonitors {
        public LinkedHashMap<String, MonitorData> monitors = new LinkedHashMap<>();
    }

    public static class MyScenes {
        public LinkedHashMap<String, Scene> scenes = new LinkedHashMap<>();
    }

    /**
     * Example: a time of 390 is 06:30.
     */
    public static class LightsAlarm {
        /** Minutes since midnight. */
        public Integer time;
        public LinkedHashMap<String, DataLight> lights = new LinkedHashMap<>();
    }

    /** Empties the data, as after a log out. */
    public void clear() {
        // Puts in new objects rather than emptying in place, so code still holding an old section
        // keeps its old contents, while the next read through this object finds empty sections.
        system = new SystemInfo();
        aircons = new TreeMap<>();
        myLights = new MyLights();
        myThings = new MyThings();
        mySensors = new MySensors();
        myMonitors = new MyMonitors();
        myScenes = new MyScenes();
        myLightsAlarm = null;
    }
}
