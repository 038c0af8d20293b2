/*
 * Holds every local store and fills them from one piece of the hub's system data in a fixed order.
 * The last data taken in is kept for systemData, which package code reads. SceneStore receives
 * this store when it is created.
 */
package com.renrilin.advantage.model;

import android.content.Context;

import com.renrilin.advantage.manager.ThingStore;

/**
 * The app's local stores: the lists the screens show and the copies they edit. Filled from the
 * hub's system data by {@link #update}.
 */
public class DataStore {
    public final LightScenes lightScenes = new LightScenes();
    public final LightStore lightStore = new LightStore();
    public final ThingStore thingStore = new ThingStore();
    public final MonitorStore monitorStore = new MonitorStore();
    public final MonitorEditStore monitorEditStore = new MonitorEditStore();
    /**
     * Passes this store, so SceneStore can reach the other stores and systemData.
     */
    public final SceneStore sceneStore = new SceneStore(this);
    public final DimOffsetSettingStore dimOffsetSettingStore = new DimOffsetSettingStore();
    public final MyPlaceFavourites myPlaceFavourites = new MyPlaceFavourites();

    private SystemData systemData = new SystemData();

    /**
     * Takes new system data from the hub into every store; each store broadcasts its own changes
     * (with a context).
     */
    public void update(Context context, SystemData data) {
        // Kept before the stores are updated, so systemData returns the newest data.
        systemData = data;
        lightStore.update(context, data.myLights.lights);
        // Must follow lightStore.update, because the dim offset rows are rebuilt from the light
        // store.
        dimOffsetSettingStore.update(lightStore);
        // The thing store takes the whole data, because it reads both myThings and mySensors.
        thingStore.update(context, data);
        monitorStore.update(context, data.myMonitors.monitors, data);
        lightScenes.update(context, data.myScenes.scenes);
    }

    /** The system data last taken in (the aircons the scene editor lists). */
    SystemData systemData() {
        return systemData;
    }
}
