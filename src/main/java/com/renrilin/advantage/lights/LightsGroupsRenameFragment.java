package com.renrilin.advantage.lights;

/**
 * Lists the light groups (the lights of type 1; tag "FragmentLightsGroupsRename") and renames them
 * as the light rename page does.
 */
public class LightsGroupsRenameFragment extends LightsRenameLightFragment {

    public LightsGroupsRenameFragment() {
        groups = true;
    }
}
