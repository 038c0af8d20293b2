/*
 * Inflates the static "update needed" layout and nothing else.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.vams.R;

/**
 * Tells the user that an update is needed before the feature can be used (tag "FragmentUpdateScreen").
 */
public class UpdateScreenFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update_screen, container, false);
    }
}
