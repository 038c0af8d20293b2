/*
 * An edit page built on BaseEditFragment. onCreateView finds the status text in the layout the
 * base class inflates. onResume formats AirconUtils.getActivationStatus into a string resource,
 * and save sends the entered code as the system field activationCode, then opens the technician
 * menu.
 */
package com.renrilin.advantage.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseEditFragment;
import com.renrilin.advantage.aircon.AirconUtils;
import com.renrilin.advantage.vams.R;

/**
 * Shows the activation status the hub reports and passes an activation code the technician
 * enters on to the hub (tag "FragmentTechSetupActivationCode"). The hub alone judges the code;
 * nothing here changes the status.
 */
public class TechSetupActivationCodeFragment extends BaseEditFragment {

    private TextView statusText;

    public TechSetupActivationCodeFragment() {
        super(R.layout.fragment_tech_setup_activation_code);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Kept in a field because onResume, which runs after onCreateView, writes the status into
        // it.
        statusText = rootView.findViewById(R.id.scr_text);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The status is read again on every resume, so a change reported while the page was hidden
        // shows when it comes back.
        statusText.setText(getString(R.string.scr_activation_status, String.valueOf(AirconUtils.getActivationStatus())));
    }

    @Override
    protected void save(String code) {
        // Only the hub's later report can change the status shown; save itself stores nothing
        // locally.
        sendSystem("activationCode", code);
        AppUtils.showFragment(getActivity(), "FragmentTechSetupLaunch", 0);
    }
}
