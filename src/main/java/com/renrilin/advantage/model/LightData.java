/*
 * Light record held by the light store. update merges partial data from the hub into it.
 */
package com.renrilin.advantage.model;

import android.content.Context;

import java.util.List;
import java.util.Objects;

/** A light of the light store, and a light a scene is being built from. */
public class LightData extends DataLight {
    public Boolean enableInScene;

    /**
     * Copies every field src has set (null fields are left as they are). Names of the fields that
     * changed are added to changes when it is given. Returns whether anything changed.
     */
    public boolean update(Context context, LightData src, List<String> changes) {
        // A null field in src means no value and leaves the field here as it was. For example,
        // with value 40 here and src.value 50, value becomes 50, "value" is added to changes, and
        // the method returns true.
        boolean changed = false;
        if (src.id != null && !src.id.equals(id)) { id = src.id; changed = note(changes, "id"); }
        if (src.name != null && !src.name.equals(name)) { name = src.name; changed = note(changes, "name"); }
        // Enum constants are compared by identity.
        if (src.state != null && src.state != state) { state = src.state; changed = note(changes, "state"); }
        if (src.value != null && !src.value.equals(value)) { value = src.value; changed = note(changes, "value"); }
        if (src.type != null && !src.type.equals(type)) { type = src.type; changed = note(changes, "type"); }
        if (src.dimOffset != null && !src.dimOffset.equals(dimOffset)) { dimOffset = src.dimOffset; changed = note(changes, "dimOffset"); }
        // Objects.equals handles a null enableInScene on this side.
        if (src.enableInScene != null && !Objects.equals(src.enableInScene, enableInScene)) {
            enableInScene = src.enableInScene;
            changed = note(changes, "enableInScene");
        }
        return changed;
    }

    /**
     * Always returns true, so the caller can record a change and the field name in one assignment.
     */
    static boolean note(List<String> changes, String field) {
        if (changes != null) {
            changes.add(field);
        }
        return true;
    }
}
