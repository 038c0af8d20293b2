/*
 * Fills the shared rename list with lights of one kind and sends renames to the hub. fill adds
 * each matching id to items and its name to the adapter at the same index, so a row's index also
 * indexes its id, which is what sendName receives.
 */
package com.renrilin.advantage.lights;

import com.google.gson.Gson;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseRenameListFragment;
import com.renrilin.advantage.model.DataLight;
import com.renrilin.advantage.model.LightData;
import com.renrilin.advantage.model.LightStore;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * Lists the lights (tag "FragmentLightsRenameLight"); a tap asks for a new name and sends it to
 * the hub. Group entries (type 1) are renamed on the group page instead.
 */
public class LightsRenameLightFragment extends BaseRenameListFragment {

    /** Which light type this page lists: groups when true, lights otherwise. */
    private final boolean groups;

    public LightsRenameLightFragment() {
        this(R.layout.fragment_lights_rename_light, false);
    }

    LightsRenameLightFragment(int layout, boolean groups) {
        super(layout);
        this.groups = groups;
    }

    @Override
    protected void fill() {
        LightStore store = AppState.getInstance().stores.lightStore;
        for (String id : store.getLightList()) {
            LightData light = store.getLight(id);
            // A null type counts as not a group, so such lights appear on the light page and never
            // on the group page.
            if (groups == (light.type != null && light.type == 1)) {
                items.add(id);
                adapter.add(light.name);
            }
        }
    }

    @Override
    protected void sendName(String id, String name) {
        DataLight update = new DataLight();
        update.id = id;
        // Only the id and name are set on the update before it is turned into JSON.
        update.name = name;
        AppUtils.sendCommand(getContext(), "setLight",
                "json=" + new Gson().toJson(update));
    }
}
