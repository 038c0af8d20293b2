/*
 * Singleton holding the latest hub SystemData and the DataStore derived from it.
 * updateLocalStoreAndBroadcast takes in new hub data: it compares old and new as Gson JSON trees,
 * swaps the data in, updates the stores and the sunset text, and sends one broadcast per changed
 * part. The aircon setters build a partial Aircon and send it through updateAircon. The
 * current-aircon lookup falls back from a temporary choice to the selected aircon, then to the
 * first one.
 */
package com.renrilin.advantage.update;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renrilin.advantage.SystemList;
import com.renrilin.advantage.enums.AcState;
import com.renrilin.advantage.manager.NativeConnectionManager;
import com.renrilin.advantage.model.Aircon;
import com.renrilin.advantage.model.DataStore;
import com.renrilin.advantage.model.DataThing;
import com.renrilin.advantage.model.SystemData;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the app knows of the system it uses: the hub's data, the local stores built from it, the
 * systems found, and the aircon being looked at. One instance; its class object is the lock every
 * caller holds while reading or changing it. Changes to the hub go out through
 * NativeConnectionManager.
 */
public class AppState {
    /**
     * 0 phone started, waiting for systems; 1 system in use; 2 wall panel waiting for its first
     * system; 3 wall panel using a system with old tracking; 4 search done elsewhere; 5 loading
     * finished without an automatic choice.
     */
    public static final AtomicInteger appStatus = new AtomicInteger(0);
    public static final AtomicBoolean uiShown = new AtomicBoolean(false);

    /**
     * Created lazily by getInstance and dropped by reset; both hold the class lock while doing so.
     */
    private static AppState instance;

    /** Aircon count of the system: none, one, or several (MyAir plus). */
    public enum SystemKind {
        NONE,
        SINGLE_MYAIR,
        MYAIR_PLUS
    }

    /**
     * Replaced by updateLocalStoreAndBroadcast; a reference taken earlier still points at the old
     * data.
     */
    public SystemData data = new SystemData();
    public DataStore stores = new DataStore();
    /** Systems found and not yet chosen. */
    public final SystemList systems = new SystemList();
    public boolean loggedIn;
    /** Today's sunset at the system's location as "h:mm a", or null when no location is known. */
    public String sunsetTime;

    private final Gson gson = new Gson();
    /** The aircon the user chose. */
    private String selectedAirconId;
    /** An aircon looked at for a moment (setCurrentAircon); null falls back to the chosen one. */
    private String currentAirconId;

    public static AppState getInstance() {
        // The check and the creation sit inside one lock, so concurrent first calls still produce
        // a single instance.
        synchronized (AppState.class) {
            if (instance == null) {
                instance = new AppState();
            }
            return instance;
        }
    }

    /** Forgets everything; the next getInstance starts empty. */
    public static void reset() {
        synchronized (AppState.class) {
            // Code that still holds the old instance keeps using it; only later getInstance calls
            // start afresh.
            instance = null;
        }
    }

    public SystemData getSystemData() {
        return data;
    }

    public Aircon getAircon(String id) {
        // A null id gives null without touching the map.
        return id == null ? null : data.aircons.get(id);
    }

    public void selectAircon(String uid) {
        selectedAirconId = uid;
    }

    public void setCurrentAircon(String key) {
        currentAirconId = key;
    }

    /** The aircon being looked at: the one set with setCurrentAircon, else the chosen one, else the first. */
    public String getCurrentAirconId() {
        // Ids no longer in the data are passed over, so a stale choice falls back. Example:
        // current "ac2" was removed and selected "ac1" is present, so the result is "ac1".
        if (currentAirconId != null && data.aircons.containsKey(currentAirconId)) {
            return currentAirconId;
        }
        if (selectedAirconId != null && data.aircons.containsKey(selectedAirconId)) {
            return selectedAirconId;
        }
        // firstKey means aircons is a sorted map, so the first aircon is the one with the lowest
        // key. With no aircons the result is null.
        return data.aircons.isEmpty() ? null : data.aircons.firstKey();
    }

    public Aircon getCurrentAircon() {
        return getAircon(getCurrentAirconId());
    }

    public SystemKind getSystemKind() {
        // 0 aircons give NONE, 1 gives the single kind, and 2 or more give the last kind.
        int n = data.aircons.size();
        return n == 0 ? SystemKind.NONE : n == 1 ? SystemKind.SINGLE_MYAIR : SystemKind.MYAIR_PLUS;
    }

    /** The hub's system type ("MyAir5", "e-zone", ...), or null before the hub has told it. */
    public String getSystemType() {
        return data.system == null ? null : data.system.sysType;
    }

    /** Sends the fields set on aircon (a partial Aircon holding its uid) to the hub. */
    public void updateAircon(Context context, Aircon aircon) {
        Map<String, Aircon> update = new HashMap<>();
        // Wrapped in a map keyed by the uid, so the hub receives a JSON object whose key is the
        // aircon's uid.
        update.put(aircon.info.uid, aircon);
        NativeConnectionManager.getInstance().sendCommand(context, "setAircon", "json=" + gson.toJson(update));
    }

    public void setAirconPower(Context context, String airconId, boolean on) {
        // A new Aircon for this id carries only the power state.
        Aircon aircon = new Aircon(airconId);
        aircon.info.state = on ? AcState.on : AcState.off;
        updateAircon(context, aircon);
    }

    /** Minutes until the aircon turns on / off; 0 cancels that timer. */
    public void setAirconTimers(Context context, String airconId, int onTimer, int offTimer) {
        Aircon aircon = new Aircon(airconId);
        // Both timers go out in one command, so keeping one timer while setting the other means
        // passing the kept timer's current value.
        aircon.info.countDownToOn = onTimer;
        aircon.info.countDownToOff = offTimer;
        updateAircon(context, aircon);
    }

    public void setQuietNightMode(Context context, String airconId, boolean enabled) {
        // A null id sends nothing.
        if (airconId == null) {
            return;
        }
        Aircon aircon = new Aircon(airconId);
        aircon.info.quietNightModeEnabled = enabled;
        updateAircon(context, aircon);
    }

    public void setQuietNightMode(Context context, Aircon aircon, boolean enabled) {
        // Form taking an aircon; a null aircon sends nothing.
        if (aircon != null) {
            setQuietNightMode(context, aircon.info.uid, enabled);
        }
    }

    /**
     * Makes newData the data in use, refreshes the local stores (which tell of their own scene,
     * light and monitor changes) and the sunset from it, and sends systemDataUpdate plus a broadcast
     * for each other part that changed (aircon count, zones of the aircon looked at, things, thing
     * groups, garage door, sunset). With onlyIfChanged, data equal to the data in use changes
     * nothing and sends only systemDataUpdate: the system answered (the start checks and the
     * header's upgrade bar look again).
     */
    public void updateLocalStoreAndBroadcast(Context context, SystemData newData, boolean onlyIfChanged) {
        // Both sides are compared as JSON trees, so equality follows the serialised fields, not
        // the model classes' equals. before is taken while data still holds the old value.
        JsonObject before = gson.toJsonTree(data).getAsJsonObject();
        JsonObject after = gson.toJsonTree(newData).getAsJsonObject();
        // Nothing changed: data, stores and sunset stay as they are, and only the answer broadcast
        // goes out.
        if (onlyIfChanged && before.equals(after)) {
            NativeConnectionManager.broadcast(context, "systemDataUpdate");
            return;
        }
        data = newData;
        // Stores are updated before any broadcast, so receivers that read them see the new data.
        stores.update(context, newData);
        // Kept so the end can tell whether the sunset text changed.
        String oldSunset = sunsetTime;
        updateSunset();

        NativeConnectionManager.broadcast(context, "systemDataUpdate");
        // Counts come from the JSON trees, so a missing or non-object aircons counts as 0.
        if (size(before, "aircons") != size(after, "aircons")) {
            send(context, "numberOfAirconsUpdate", "noOfAircons", size(after, "aircons"));
        }
        // Zone changes are checked only for the aircon now looked at, chosen from the new data.
        String airconId = getCurrentAirconId();
        if (airconId != null) {
            // obj never returns null, so a missing aircon or zones map is empty. All of a new
            // aircon's zones count as changed, and removed zones send nothing.
            JsonObject oldZones = obj(obj(obj(before, "aircons"), airconId), "zones");
            for (Map.Entry<String, JsonElement> zone : obj(obj(obj(after, "aircons"), airconId), "zones").entrySet()) {
                if (!zone.getValue().equals(oldZones.get(zone.getKey()))) {
                    // One broadcast per changed zone, carrying the number from its key as
                    // zoneNumber.
                    send(context, "zoneDataUpdate", "zoneNumber", zoneNumber(zone.getKey()));
                }
            }
        }
        JsonObject oldThings = obj(obj(before, "myThings"), "things");
        JsonObject newThings = obj(obj(after, "myThings"), "things");
        // Any difference in the things object sends thingDataUpdate once.
        if (!oldThings.equals(newThings)) {
            NativeConnectionManager.broadcast(context, "thingDataUpdate");
            for (Map.Entry<String, JsonElement> entry : newThings.entrySet()) {
                DataThing thing = newData.myThings.things.get(entry.getKey());
                // Each garage door that is new or whose JSON changed also sends
                // thingGarageDataUpdate, once per door. Types are read from newData.
                if (thing != null && thing.type != null && thing.type == DataThing.TYPE_GARAGE_DOOR
                        && !entry.getValue().equals(oldThings.get(entry.getKey()))) {
                    NativeConnectionManager.broadcast(context, "thingGarageDataUpdate");
                }
            }
        }
        // A change in either groups or groupsOrder sends a single thingGroupUpdate; Objects.equals
        // also covers either one being absent.
        if (!Objects.equals(obj(before, "myThings").get("groups"), obj(after, "myThings").get("groups"))
                || !Objects.equals(obj(before, "myThings").get("groupsOrder"), obj(after, "myThings").get("groupsOrder"))) {
            NativeConnectionManager.broadcast(context, "thingGroupUpdate");
        }
        // Sent in addition to thingDataUpdate, with the new count as noOfThings.
        if (oldThings.size() != newThings.size()) {
            send(context, "numberOfThingsUpdate", "noOfThings", newThings.size());
        }
        // Also fires when a sunset appears or disappears, for example when a location first
        // arrives or there is no sunset today.
        if (!Objects.equals(oldSunset, sunsetTime)) {
            NativeConnectionManager.broadcast(context, "lightSunsetTimeUpdate");
        }
    }

    private static void send(Context context, String action, String extra, int value) {
        // Actions get the app's prefix and one int extra. Example: numberOfAirconsUpdate with
        // noOfAircons set to 2.
        Intent intent = new Intent("com.renrilin.advantage." + action);
        intent.putExtra(extra, value);
        NativeConnectionManager.broadcast(context, intent);
    }

    private static JsonObject obj(JsonObject parent, String key) {
        // Never returns null. A null parent, a missing key or a non-object value gives a new empty
        // object, so chained lookups need no checks.
        JsonElement e = parent == null ? null : parent.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static int size(JsonObject parent, String key) {
        return obj(parent, key).size();
    }

    private static int zoneNumber(String zoneKey) {
        try {
            // Keeps only the key's digits: z03 gives 3 and z1a2 gives 12. A key with no digits, or
            // with too many, fails to parse and gives 0.
            return Integer.parseInt(zoneKey.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Works out today's sunset from the system's latitude and longitude (NOAA sunrise equation,
     * accurate to a minute or two), in the device's time zone.
     */
    private void updateSunset() {
        Double latitude = data.system == null ? null : data.system.latitude;
        Double longitude = data.system == null ? null : data.system.longitude;
        // With no system or a missing coordinate, sunsetTime becomes null, which by itself can
        // fire lightSunsetTimeUpdate.
        if (latitude == null || longitude == null) {
            sunsetTime = null;
            return;
        }
        Calendar now = Calendar.getInstance();
        int dayOfYear = now.get(Calendar.DAY_OF_YEAR);
        // Day of year in the device's time zone. gamma is the year's angle in radians, 0 on the
        // first day.
        double gamma = 2 * Math.PI / 365 * (dayOfYear - 1);
        // Equation of time in minutes, then the sun's declination in radians, both as series in
        // gamma.
        double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(gamma) - 0.032077 * Math.sin(gamma)
                - 0.014615 * Math.cos(2 * gamma) - 0.040849 * Math.sin(2 * gamma));
        double decl = 0.006918 - 0.399912 * Math.cos(gamma) + 0.070257 * Math.sin(gamma)
                - 0.006758 * Math.cos(2 * gamma) + 0.000907 * Math.sin(2 * gamma)
                - 0.002697 * Math.cos(3 * gamma) + 0.00148 * Math.sin(3 * gamma);
        double lat = Math.toRadians(latitude);
        double cosHa = Math.cos(Math.toRadians(90.833)) / (Math.cos(lat) * Math.cos(decl)) - Math.tan(lat) * Math.tan(decl);
        // A cosine outside -1 to 1 has no hour angle, so there is no sunset to show.
        if (cosHa < -1 || cosHa > 1) {
            // Midnight sun or polar night: no sunset today.
            sunsetTime = null;
            return;
        }
        double hourAngle = Math.toDegrees(Math.acos(cosHa));
        // Minutes after UTC midnight. Example: longitude 150, hour angle 80 and eqTime 0 give 720
        // - 4 × 70 = 440, which is 07:20 UTC.
        double utcMinutes = 720 - 4 * (longitude - hourAngle) - eqTime;
        Calendar sunset = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Starts at UTC midnight on the device's local date and adds the minutes as seconds. A
        // negative result, or one past 1440, moves to the previous or next UTC day.
        sunset.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        sunset.add(Calendar.SECOND, (int) Math.round(utcMinutes * 60));
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(sunset.getTimeInMillis());
        // HOUR runs from 0 to 11, so 0 prints as 12; a local time of 17:05 gives "5:05 pm".
        int hour = local.get(Calendar.HOUR);
        sunsetTime = String.format(Locale.US, "%d:%02d %s", hour == 0 ? 12 : hour, local.get(Calendar.MINUTE),
                local.get(Calendar.AM_PM) == Calendar.AM ? "am" : "pm");
    }
}
