/*
 * Inflates the error layout and listens on its OK button. A tap reads the activation status at
 * that moment, so an expired activation takes the user to the Activation screen instead of the
 * usual state-based navigation.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.aircon.AirconUtils;
import com.renrilin.advantage.model.Aircon;
import com.renrilin.advantage.vams.R;

/**
 * Shows the aircon's "AA4" error (tag "FragmentAA4Error"). OK returns to the screen the user was
 * last on, or to the Activation screen while the activation has expired.
 */
public class AA4ErrorFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_aa4_error, container, false);
        rootView.findViewById(R.id.scr_ok).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        ActivityMain main = ActivityMain.getInstance();
        // Without a running ActivityMain instance, a tap does nothing at all.
        if (main != null && AirconUtils.getActivationStatus() == Aircon.CodeStatus.expired) {
            main.showFragment("FragmentActivation", 0);
        } else if (main != null) {
            main.navigateByState();
        }
    }
}
