/*
 * Live aircon from the hub's system data, adding availability checks to DataAircon's info and
 * zones. A boxed Boolean that is null counts as false. The private constructor serves Gson. The
 * uid constructor builds an update message that carries only what is set on it.
 */
package com.renrilin.advantage.model;

import java.util.TreeMap;

/** A live aircon of the system (hub data), with what the screens ask of it. */
public class Aircon extends DataAircon {

    public enum FreshAirMode {
        none,
        off,
        on
    }

    /** State of the aircon's activation code. */
    public enum CodeStatus {
        noCode,
        valid,
        expired
    }

    /** Used by Gson: an aircon read from the hub has zones even if the document leaves them out. */
    private Aircon() {
        // Gson uses this constructor, so zones starts as an empty map and stays so when the JSON
        // has no zones.
        zones = new TreeMap<>();
    }

    /** An aircon holding only its uid: sent as an update, it carries just the fields set on it. */
    public Aircon(String uid) {
        // zones stays null here, and Gson leaves null fields out by default, so the update carries
        // no zones unless some are added.
        info.uid = uid;
    }

    public boolean isAutoFanAvailable() {
        return info.autoFanAvailable != null && info.autoFanAvailable;
    }

    public boolean isDryModeAvailable() {
        return info.dryModeAvailable != null && info.dryModeAvailable;
    }

    public boolean isZoneConstant(int zoneNumber) {
        // zoneNumber is boxed to Integer and matched with equals against the listed zone numbers.
        return info.constantZones != null && info.constantZones.contains(zoneNumber);
    }
}
