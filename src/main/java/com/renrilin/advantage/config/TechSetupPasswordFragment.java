/*
 * An edit page for the technician password. save sends the value as the system field techPassword
 * and then opens FragmentAdvancedSetup; nothing is written to AppState here.
 */
package com.renrilin.advantage.config;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseEditFragment;
import com.renrilin.advantage.vams.R;

/**
 * Sets the technician password kept by the hub (tag "FragmentTechSetupPassword"). Save sends it
 * and returns to advanced setup.
 */
public class TechSetupPasswordFragment extends BaseEditFragment {

    public TechSetupPasswordFragment() {
        super(R.layout.fragment_tech_setup_password);
    }

    @Override
    protected void save(String value) {
        sendSystem("techPassword", value);
        AppUtils.showFragment(getActivity(), "FragmentAdvancedSetup", 0);
    }
}
