/*
 * Reads stubs/hub/system.json with plain Gson into SystemData, checks sample fields from each
 * section, then serialises the model back and walks the file's JSON to show every value survives.
 * Last, it feeds the parsed data to a DataStore and checks that each local store takes its part.
 */
package com.renrilin.advantage.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrilin.advantage.enums.AcState;
import com.renrilin.advantage.enums.AirconMode;
import com.renrilin.advantage.enums.FanSpeed;
import com.renrilin.advantage.enums.LightPowerState;
import com.renrilin.advantage.enums.ZoneState;
import com.renrilin.advantage.manager.ThingStore;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The hub stand-in's document as the app's model reads it (plain JUnit: Gson and the stores only). */
public class SystemDataTest {

    /** Every section of the document lands in the model and its stores, and no field of it is lost. */
    @Test
    public void standInDocumentFillsEverySection() throws Exception {
        // The path is relative to the working directory, so the test must run from the directory
        // holding stubs/.
        String text = new String(Files.readAllBytes(Paths.get("stubs/hub/system.json")), StandardCharsets.UTF_8);
        Gson gson = new Gson();
        SystemData data = gson.fromJson(text, SystemData.class);

        assertEquals("MyAir5", data.system.sysType);
        assertEquals(-33.87, data.system.latitude, 0.001);
        // aircons supports firstKey, so it is a sorted map and ac1 comes first by key order.
        assertEquals("ac1", data.aircons.firstKey());
        Aircon ac2 = data.aircons.get("ac2");
        assertEquals(AcState.on, ac2.info.state);
        assertEquals(AirconMode.heat, ac2.info.mode);
        assertEquals(FanSpeed.low, ac2.info.fan);
        assertEquals(21.0f, ac2.info.setTemp, 0.01f);
        assertEquals(Aircon.FreshAirMode.off, ac2.info.freshAirStatus);
        assertTrue(data.aircons.get("ac1").isZoneConstant(1));
        assertEquals(ZoneState.close, data.aircons.get("ac1").zones.get(AirconZone.getZoneKey(3)).state);
        assertEquals(LightPowerState.on, data.myLights.lights.get("l1").state);
        assertEquals(Integer.valueOf(DataThing.TYPE_GARAGE_DOOR), data.myThings.things.get("t1").type);
        assertEquals("upDown", data.myThings.things.get("t2").buttonType);
        assertEquals("m1", data.myThings.groupsOrder.get(0));
        assertEquals(2, data.myThings.groups.get("m1").itemsOrder.size());
        assertEquals(2, data.mySensors.sensors.size());
        MonitorData monitor = data.myMonitors.monitors.get("e1");
        assertEquals("onGarageOpened", monitor.events.garageDoorTrigger);
        assertTrue(monitor.actions.notificationEnabled);
        Scene movie = data.myScenes.scenes.get("s10001");
        assertEquals(Integer.valueOf(96), movie.activeDays);
        assertEquals(Boolean.FALSE, movie.monitors.get("e1").monitorEnabled);
        assertEquals(AcState.on, data.myScenes.scenes.get("s1").aircons.get("ac1").info.state);

        // Every value of the document comes back out of the model under its own name (appsStatus
        // is read on its own, as an AppUpdateResponse).
        JsonObject document = JsonParser.parseString(text).getAsJsonObject();
        document.remove("appsStatus");
        // Only the file's own keys are walked, so model fields that the file lacks never fail the
        // check.
        assertKept("", document, gson.toJsonTree(data));

        // The local stores take every part.
        DataStore stores = new DataStore();
        // The null goes where the context would, so the stores run without Android.
        stores.update(null, data);
        assertEquals(6, stores.lightStore.getLightList().size());
        ThingStore things = stores.thingStore;
        // The store counts one group here, while the ThingStore tests use two.
        assertEquals(1, things.numberOfGroups());
        assertEquals("t1", things.getFirstGarageItemIdFromTheItemList());
        // ms2 is a sensor id, yet it is found through the thing store, where sensors become rows.
        assertNotNull(things.getItem("ms2"));
        assertEquals("Garage left open", stores.monitorStore.getMonitor("e1").name);
        assertNotNull(stores.lightScenes.getMasterScene("s4"));
        assertEquals("Movie night", stores.lightScenes.getSceneAtPosition(0).name);
    }

    /**
     * Recursive comparison: objects key by key, arrays by size and then index, numbers within
     * 1e-4, and other values exactly. Paths build up as ".aircons.ac1.info" or ".groupsOrder[0]"
     * for the failure message.
     */
    private static void assertKept(String path, JsonElement expected, JsonElement actual) {
        // A key the model dropped comes back as null from get, so the failure names its full path.
        assertNotNull("model dropped " + path, actual);
        if (expected.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : expected.getAsJsonObject().entrySet()) {
                assertKept(path + "." + e.getKey(), e.getValue(), actual.getAsJsonObject().get(e.getKey()));
            }
        } else if (expected.isJsonArray()) {
            assertEquals(path, expected.getAsJsonArray().size(), actual.getAsJsonArray().size());
            for (int i = 0; i < expected.getAsJsonArray().size(); i++) {
                assertKept(path + "[" + i + "]", expected.getAsJsonArray().get(i), actual.getAsJsonArray().get(i));
            }
        } else if (expected.isJsonPrimitive() && expected.getAsJsonPrimitive().isNumber()) {
            // Numbers are compared as doubles with a tolerance, because float fields such as
            // setTemp may not give back the file's exact decimal after widening.
            assertEquals(path, expected.getAsDouble(), actual.getAsDouble(), 1e-4);
        } else {
            assertEquals(path, expected, actual);
        }
    }
}
