/*
 * Keeps the rows of the dim offset setup list. update rebuilds them from the light store, and the
 * getters give the rows to the screen.
 */
package com.renrilin.advantage.model;

import java.util.ArrayList;

/** The rows of the dim offset setup list: the lights, in light store order (type 2 = dimmer). */
public class DimOffsetSettingStore {
    /**
     * Created once and only cleared and refilled, so a reference to it stays valid.
     */
    private final ArrayList<SceneItem> items = new ArrayList<>();

    /** The row list itself (refilled in place, so a list adapter can hold it). */
    public ArrayList<SceneItem> getItemsForDimOffsetSetup() {
        return items;
    }

    public SceneItem getItemAtPositionForDimOffsetSetup(int position) {
        // Positions outside 0 to size - 1 give null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** Refills the rows from the light store. */
    void update(LightStore lightStore) {
        // Every call rebuilds the rows from scratch, in the light store's list order.
        items.clear();
        for (String id : lightStore.getLightList()) {
            LightData light = lightStore.getLight(id);
            SceneItem row = new SceneItem();
            row.itemType = SceneItem.ITEM_LIGHT;
            row.type = light.type;
            row.id = id;
            row.name = light.name;
            row.state = light.state;
            row.value = light.value;
            items.add(row);
        }
    }
}
