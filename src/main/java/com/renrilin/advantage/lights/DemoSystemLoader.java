/*
 * Builds a whole SystemData in memory from fixed names and values chosen by the caller's flags,
 * then installs it as the app's current system. loadDemoSystem and loadTestSystem each fill in the
 * aircons, lights, things and sensors they ask for and set the system flags to match. Both then
 * hand the result to use, which swaps it into AppState and rebuilds the stores under the AppState
 * lock. The aircon and thing helpers only create model objects, and the demo's look comes from the
 * arithmetic in them, worked through below.
 */
package com.renrilin.advantage.lights;

import android.content.Context;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.enums.AcState;
import com.renrilin.advantage.enums.AirconMode;
import com.renrilin.advantage.enums.FanSpeed;
import com.renrilin.advantage.enums.LightPowerState;
import com.renrilin.advantage.enums.ZoneState;
import com.renrilin.advantage.model.Aircon;
import com.renrilin.advantage.model.AirconZone;
import com.renrilin.advantage.model.DataThing;
import com.renrilin.advantage.model.LightData;
import com.renrilin.advantage.model.MotionSensor;
import com.renrilin.advantage.model.SystemData;
import com.renrilin.advantage.update.AppState;

import java.util.TreeMap;

/**
 * The systems a demo unit shows instead of a hub's: built here as model objects and put in
 * AppState (data and stores). Nothing is sent to a hub.
 */
public final class DemoSystemLoader {

    /**
     * Zone names by zone number, starting at zone 1; an aircon with more zones than names calls
     * the rest "Zone n".
     */
    private static final String[] ZONE_NAMES = {"Living", "Kitchen", "Master bed", "Bed 2", "Bed 3", "Study"};
    private static final String[] LIGHT_NAMES = {"Entry", "Living", "Kitchen", "Dining", "Hall", "Patio"};

    private DemoSystemLoader() {
    }

    /**
     * @param multipleAircons two aircons instead of one
     * @param temperatureZones the aircon's zones have temperature sensors (else damper percentages)
     * @param aircons         the system has aircons
     * @param lights          the system has lights
     * @param things          the system has things (garage door, blinds, a switch) and motion sensors
     */
    public static void loadDemoSystem(Context context, boolean multipleAircons, boolean temperatureZones,
                                      boolean aircons, boolean lights, boolean things) {
        SystemData data = new SystemData();
        if (aircons) {
            data.aircons.put("ac1", aircon("ac1", "Home", ZONE_NAMES.length, temperatureZones));
            if (multipleAircons) {
                data.aircons.put("ac2", aircon("ac2", "Upstairs", 4, temperatureZones));
            }
        }
        if (lights) {
            for (int i = 0; i < LIGHT_NAMES.length; i++) {
                LightData light = new LightData();
                light.id = "l" + (i + 1);
                light.name = LIGHT_NAMES[i];
                // Types alternate by index: l1, l3 and l5 get 2, and l2, l4 and l6 get 3.
                light.type = i % 2 == 0 ? 2 : 3;
                // The first three lights (Entry, Living, Kitchen) start on at 80; the rest start
                // off at 0.
                light.state = i < 3 ? LightPowerState.on : LightPowerState.off;
                light.value = light.state == LightPowerState.on ? 80 : 0;
                data.myLights.lights.put(light.id, light);
            }
        }
        if (things) {
            data.myThings.things.put("t1", thing("t1", "Garage door", DataThing.TYPE_GARAGE_DOOR, "upDown", 0));
            data.myThings.things.put("t2", thing("t2", "Blinds", 1, "openClose", 100));
            data.myThings.things.put("t3", thing("t3", "Pool pump", 1, "onOff", 0));
            MotionSensor sensor = new MotionSensor();
            sensor.id = "s1";
            sensor.name = "Front door";
            data.mySensors.sensors.put(sensor.id, sensor);
            // The order list is filled alongside the map, so the sensor is both stored and listed
            // by its id.
            data.mySensors.sensorsOrder.add(sensor.id);
        }
        // The lights and things tabs are drawn only when the package name contains "myair5";
        // otherwise both stay false whatever the flags say.
        boolean tabs = ActivityMain.getAppPackage().contains("myair5");
        data.system.name = "Demo";
        data.system.hasAircons = aircons;
        // Taken from the map, so it is 0, 1 or 2 and always matches the aircons actually added.
        data.system.noOfAircons = data.aircons.size();
        data.system.hasLights = lights;
        data.system.hasThings = things;
        data.system.hasSensors = things;
        data.system.drawLightsTab = tabs && lights;
        // The things tab shows when there are things, or when aircons and lights are both present;
        // for example, aircons and lights without things still set it.
        data.system.drawThingsTab = tabs && (things || (aircons && lights));
        use(context, data);
    }

    /** A single aircon with the full ten zones, with or without zone temperature sensors. */
    public static void loadTestSystem(Context context, boolean temperatureZones) {
        SystemData data = new SystemData();
        data.aircons.put("ac1", aircon("ac1", "Test", 10, temperatureZones));
        data.system.name = "Test";
        data.system.hasAircons = true;
        data.system.noOfAircons = 1;
        data.system.hasLights = false;
        data.system.hasThings = false;
        data.system.hasSensors = false;
        data.system.drawLightsTab = false;
        data.system.drawThingsTab = false;
        use(context, data);
    }

    /** Puts the system in use and rebuilds the stores from it; no broadcast, no hub. */
    private static void use(Context context, SystemData data) {
        // The data and the stores are replaced together under the lock, so code that reads
        // AppState under the same lock never sees the new data with the old stores.
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            appState.data = data;
            appState.stores.update(context, data);
        }
    }

    private static Aircon aircon(String uid, String name, int zones, boolean temperatureZones) {
        Aircon aircon = new Aircon(uid);
        aircon.info.name = name;
        aircon.info.state = AcState.on;
        aircon.info.mode = AirconMode.cool;
        aircon.info.fan = FanSpeed.medium;
        aircon.info.setTemp = 24.0f;
        // myZone is 1 with temperature sensors and 0 without them.
        aircon.info.myZone = temperatureZones ? 1 : 0;
        aircon.info.freshAirStatus = Aircon.FreshAirMode.none;
        aircon.info.activationCodeStatus = Aircon.CodeStatus.valid;
        aircon.zones = new TreeMap<>();
        for (int i = 1; i <= zones; i++) {
            AirconZone zone = new AirconZone();
            // With 10 zones, zones 1 to 6 take the fixed names and zones 7 to 10 become "Zone 7"
            // to "Zone 10".
            zone.name = i <= ZONE_NAMES.length ? ZONE_NAMES[i - 1] : "Zone " + i;
            // Every fourth zone starts closed, so with 10 zones that is zones 4 and 8.
            zone.state = i % 4 == 0 ? ZoneState.close : ZoneState.open;
            // Damper values cycle with the zone number: i % 3 of 1, 2 and 0 gives 90, 80 and 100,
            // so zone 1 is 90, zone 2 is 80, zone 3 is 100 and zone 4 is 90 again.
            zone.value = 100 - 10 * (i % 3);
            zone.type = temperatureZones ? 1 : 0;
            // Only temperature zones get a target temperature; damper zones keep it null.
            zone.setTemp = temperatureZones ? AirconZone.DEFAULT_SETTEMP : null;
            zone.motion = 0;
            zone.motionConfig = 1;
            // Keyed by getZoneKey(i) rather than by name, in a TreeMap, so the zones are held
            // sorted by that key.
            aircon.zones.put(AirconZone.getZoneKey(i), zone);
        }
        return aircon;
    }

    private static DataThing thing(String id, String name, int type, String buttonType, int value) {
        DataThing thing = new DataThing();
        thing.id = id;
        thing.name = name;
        thing.type = type;
        thing.buttonType = buttonType;
        thing.channelDipState = 8;
        thing.value = value;
        return thing;
    }
}
