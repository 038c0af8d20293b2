/*
 * Progress page with no logic: onCreateView inflates R.layout.fragment_loading, and nothing here
 * tracks progress or leaves the page.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.vams.R;

/**
 * Progress shown while the app looks for its system and loads its data (tag "FragmentLoading").
 */
public class LoadingFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }
}
