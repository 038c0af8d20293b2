/*
 * Edits the dealer PIN. showValue reads myPlaceLogoPIN from AppState. save writes it back under
 * the AppState class lock, sends it to the hub and then opens the dealer phone page.
 */
package com.renrilin.advantage.config;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseEditFragment;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * The dealer PIN that opens advanced setup from a setup page (tag "FragmentTechSetupDealerPin").
 * Save sends it to the hub and goes on to the dealer phone page.
 */
public class TechSetupDealerPinFragment extends BaseEditFragment {

    public TechSetupDealerPinFragment() {
        super(R.layout.fragment_tech_setup_dealer_pin);
    }

    @Override
    protected void showValue() {
        edit.setText(AppState.getInstance().data.system.myPlaceLogoPIN);
    }

    @Override
    protected void save(String value) {
        synchronized (AppState.class) {
            AppState.getInstance().data.system.myPlaceLogoPIN = value;
        }
        sendSystem("myPlaceLogoPIN", value);
        // Goes on to the phone page, not to the menu, so the PIN and the phone number are set in
        // one pass.
        AppUtils.showFragment(getActivity(), "FragmentTechSetupDealerPhone", 0);
    }
}
