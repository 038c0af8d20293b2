/*
 * Builds the lights setup page by wiring each button to the page it opens, then running the base
 * setup's view setup.
 */
package com.renrilin.advantage.lights;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.BaseSetupFragment;
import com.renrilin.advantage.vams.R;

/**
 * Lights setup page (tag "FragmentLightsSetup"): leads to the light rename, group rename, add
 * lights, system rename, remote access and advanced pages.
 */
public class LightsSetupFragment extends BaseSetupFragment {

    /**
     * Paired by index with TAGS: the button at index i opens the tag at index i, so both arrays
     * must keep the same length and order.
     */
    private static final int[] BUTTONS = {R.id.scr_rename_light, R.id.scr_groups_rename, R.id.scr_wizard,
            R.id.scr_rename_system, R.id.scr_remote_access, R.id.scr_advanced};
    private static final String[] TAGS = {"FragmentLightsRenameLight", "FragmentLightsGroupsRename", "FragmentLightsWizard",
            "FragmentRenameSystem", "FragmentRemoteAccess", "FragmentAdvanced"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lights_setup, container, false);
        openOnClick(rootView, BUTTONS, TAGS);
        initViews(rootView);
        return rootView;
    }
}
