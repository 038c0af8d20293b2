/*
 * A fixed page with no logic that keeps no state; it only inflates the wizard layout, so any
 * instructions live in that layout.
 */
package com.renrilin.advantage.lights;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.vams.R;

/**
 * How new lights join the system (tag "FragmentLightsWizard").
 */
public class LightsWizardFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lights_wizard, container, false);
    }
}
