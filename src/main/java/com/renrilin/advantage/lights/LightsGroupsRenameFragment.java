/*
 * Reuses the light rename page with the groups flag set, so it lists only type 1 entries and
 * renames them the same way.
 */
package com.renrilin.advantage.lights;

import com.renrilin.advantage.vams.R;

/**
 * Lists the light groups (the lights of type 1; tag "FragmentLightsGroupsRename") and renames them
 * as the light rename page does.
 */
public class LightsGroupsRenameFragment extends LightsRenameLightFragment {

    public LightsGroupsRenameFragment() {
        super(R.layout.fragment_lights_groups_rename, true);
    }
}
