/*
 * The technician menu. openOnClick pairs each button id with the fragment tag at the same index,
 * so the three buttons open the activation code, dealer PIN and dimmer offset pages.
 */
package com.renrilin.advantage.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.vams.R;

/**
 * The technician menu (tag "FragmentTechSetupLaunch"): activation code, dealer PIN (then dealer
 * phone) and dimmer offsets.
 */
public class TechSetupLaunchFragment extends BaseFragment {

    /**
     * BUTTONS and TAGS are matched by index, so both arrays must keep the same length and order:
     * the second button opens the second tag.
     */
    private static final int[] BUTTONS = {R.id.scr_activation_code, R.id.scr_dealer_pin, R.id.scr_dim_offset};
    private static final String[] TAGS = {"FragmentTechSetupActivationCode", "FragmentTechSetupDealerPin",
            "FragmentTechSetupDMDimOffset"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tech_setup_launch, container, false);
        openOnClick(rootView, BUTTONS, TAGS);
        return rootView;
    }
}
