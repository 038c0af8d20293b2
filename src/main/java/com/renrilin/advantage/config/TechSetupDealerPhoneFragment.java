/*
 * Edits the dealer phone number. showValue fills the edit field from AppState's system data. save
 * writes the new value into that shared state under the AppState class lock, sends it to the hub
 * as myPlaceDealerPhoneNumber and opens the technician menu.
 */
package com.renrilin.advantage.config;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseEditFragment;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * The dealer phone number shown on the setup pages (tag "FragmentTechSetupDealerPhone"). Save
 * sends it to the hub and returns to the technician menu.
 */
public class TechSetupDealerPhoneFragment extends BaseEditFragment {

    public TechSetupDealerPhoneFragment() {
        super(R.layout.fragment_tech_setup_dealer_phone);
    }

    @Override
    protected void showValue() {
        edit.setText(AppState.getInstance().data.system.myPlaceDealerPhoneNumber);
    }

    @Override
    protected void save(String value) {
        // Written under the lock that the other AppState readers here also take, so they never see
        // a half-finished update.
        synchronized (AppState.class) {
            AppState.getInstance().data.system.myPlaceDealerPhoneNumber = value;
        }
        sendSystem("myPlaceDealerPhoneNumber", value);
        AppUtils.showFragment(getActivity(), "FragmentTechSetupLaunch", 0);
    }
}
