/*
 * Light record as the hub sends it and as a scene keeps it. updateLightDataForScene copies the
 * kept fields from another light.
 */
package com.renrilin.advantage.model;

import com.renrilin.advantage.enums.LightPowerState;

/** A light as the hub sends it and as a scene holds it. */
public class DataLight {
    public String id;
    public String name;
    public LightPowerState state;
    /** Dimmer level in percent. */
    public Integer value;
    /** 1 = group header, 2 = dimmer, 3 = relay. */
    public Integer type;
    /** Dimmer offset in percent, set in tech setup. */
    public Integer dimOffset;

    /** Takes what a scene keeps of a light: its identity, state and level. */
    public void updateLightDataForScene(DataLight src) {
        // dimOffset is not copied. Null fields in src overwrite the values here.
        id = src.id;
        name = src.name;
        state = src.state;
        value = src.value;
        type = src.type;
    }
}
