/*
 * Thing record from the hub's myThings, with type, group and button fields. ThingStore reads the
 * type codes below.
 */
package com.renrilin.advantage.model;

/** A thing as the hub sends it in myThings, and as a scene holds it. */
public class DataThing extends Thing {
    /** Kind of thing; 7 = a group header, {@link #TYPE_GARAGE_DOOR} = a garage door. */
    public Integer type;
    /** Button look chosen for a channelDipState 8 thing: "upDown", "onOff" or "openClose". */
    public String buttonType;
    public Integer channelDipState;
    public String groupId;

    /**
     * ThingStore treats rows of this type as group headers, and of TYPE_GARAGE_DOOR as garage
     * doors.
     */
    public static final int TYPE_GROUP = 7;
    public static final int TYPE_GARAGE_DOOR = 9;

    /** Takes what a scene keeps of a thing: its identity and the value to set. */
    public void updateThingDataForScene(DataThing src) {
        // Only id, name and value are copied. The type, button and group fields keep their values.
        id = src.id;
        name = src.name;
        value = src.value;
    }
}
