/*
 * Picks the update instructions when the view is created, from ActivityMain's argument. Only
 * "update4" selects the service-app text; "update3", any other value or null falls through to this
 * app's text.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrilin.advantage.vams.R;

/**
 * How to update (tag "FragmentUpgradeInstructions"): the service app for the argument "update4",
 * this app for "update3".
 */
public class UpgradeInstructionsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_upgrade_instructions, container, false);
        TextView text = rootView.findViewById(R.id.scr_text);
        text.setText("update4".equals(ActivityMain.fragmentArgument.get())
                ? R.string.scr_upgrade_update4 : R.string.scr_upgrade_update3);
        return rootView;
    }
}
