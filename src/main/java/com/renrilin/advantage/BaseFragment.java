package com.renrilin.advantage;

import androidx.fragment.app.Fragment;

/**
 * The base of every screen shown in ActivityMain's main view.
 */
public class BaseFragment extends Fragment {

    public BaseFragment() {
    }

    /**
     * Shows the climate-control dialog when climate control is active on the current aircon.
     * Returns whether a dialog was shown; screens without one show nothing.
     */
    public Boolean showClimateDialogIfActive() {
        return false;
    }

    /**
     * Shows the MyAuto dialog when MyAuto mode is active on a newly loaded aircon. Returns whether
     * a dialog was shown; screens without one show nothing.
     */
    public Boolean showMyAutoDialogIfActive() {
        return false;
    }
}
