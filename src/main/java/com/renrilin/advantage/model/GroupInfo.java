/*
 * Group entry from the hub's myThings.
 */
package com.renrilin.advantage.model;

import java.util.ArrayList;
import java.util.List;

/** A group of things (hub data): id, name and its members' ids in order. */
public class GroupInfo {
    public String id;
    public String name;
    /**
     * Starts empty, but Gson can set it to null from JSON. ThingStore.update treats null as an
     * empty list.
     */
    public List<String> itemsOrder = new ArrayList<>();
}
