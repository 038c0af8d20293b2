/*
 * Aircon data made of an info block and zones keyed by name. updateForSnapshot turns this object
 * into the part of another aircon that a scene keeps, using the info and zone snapshot methods.
 */
package com.renrilin.advantage.model;

import java.util.Map;
import java.util.TreeMap;

/** An aircon as data: its info block and its zones by key. A scene holds its aircons as these. */
public class DataAircon {
    public DataAirconInfo info = new DataAirconInfo();
    public TreeMap<String, AirconZone> zones;

    /** Makes this a copy of what a scene keeps of src: the info settings and each zone's settings. */
    public void updateForSnapshot(DataAircon src) {
        // A null src.info leaves this info as it was.
        if (src.info != null) {
            info.copySnapshot(src.info);
        }
        if (src.zones == null) {
            // A null zone map is copied as null.
            zones = null;
        } else {
            zones = new TreeMap<>();
            for (Map.Entry<String, AirconZone> entry : src.zones.entrySet()) {
                // Null zone entries are dropped. Every other entry becomes a new AirconZone from
                // snapshot, not the source object.
                if (entry.getValue() != null) {
                    zones.put(entry.getKey(), entry.getValue().snapshot());
                }
            }
        }
    }
}
