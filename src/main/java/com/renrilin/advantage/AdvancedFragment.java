/*
 * Inflates the static advanced settings layout with no listeners; ActiveFragmentHelper treats this
 * tag as a setup sub-screen.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.vams.R;

/**
 * Advanced settings page of the setup screens: title and its text (tag "FragmentAdvanced").
 */
public class AdvancedFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_advanced, container, false);
    }
}
