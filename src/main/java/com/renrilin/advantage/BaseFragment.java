/*
 * Common superclass of the main-view screens. The two dialog hooks answer false unless a screen
 * overrides them, and openOnClick turns a menu layout's buttons into links to other screens by
 * tag.
 */
package com.renrilin.advantage;

import android.view.View;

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

    /** A menu page: each button opens the screen whose tag stands at the same index. */
    protected void openOnClick(View rootView, int[] buttons, String[] tags) {
        // buttons and tags are paired by index, so tags needs at least as many entries as buttons:
        // button 0 opens tags[0], button 1 opens tags[1], and so on.
        for (int i = 0; i < buttons.length; i++) {
            // Copied into a final local so each listener keeps its own tag instead of reading the
            // loop index later.
            final String tag = tags[i];
            rootView.findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.showFragment(getActivity(), tag, 0);
                }
            });
        }
    }
}
