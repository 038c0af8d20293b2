/*
 * Static information page: onCreateView only inflates R.layout.fragment_google_home, with no
 * listeners or state.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.vams.R;

/**
 * How to link the system with Google Home (tag "FragmentGoogleHome").
 */
public class GoogleHomeFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_google_home, container, false);
    }
}
