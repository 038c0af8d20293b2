/*
 * Inflates the installer menu and hands its button ids and screen tags to
 * BaseFragment.openOnClick. BUTTONS and TAGS are kept in the same order, one tag for each button
 * at the same position.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.vams.R;

/**
 * The installer's menu (tag "FragmentAdvancedSetup", opened from a setup page's logo once the
 * dealer PIN is entered). Each button opens one of the screens ActivityMain returns here from.
 */
public class AdvancedSetupFragment extends BaseFragment {

    /**
     * A new button needs its tag at the same index in TAGS. All five tags are also setup
     * sub-screens in ActiveFragmentHelper's history.
     */
    private static final int[] BUTTONS = {R.id.scr_tech_password, R.id.scr_tech_launch,
            R.id.scr_set_location, R.id.scr_google_home, R.id.scr_hue_sensors};
    private static final String[] TAGS = {"FragmentTechSetupPassword", "FragmentTechSetupLaunch",
            "FragmentSetLocation", "FragmentGoogleHome", "FragmentSetupHueSensors"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_advanced_setup, container, false);
        openOnClick(rootView, BUTTONS, TAGS);
        return rootView;
    }
}
