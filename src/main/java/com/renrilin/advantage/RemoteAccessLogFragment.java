/*
 * Static page: onCreateView inflates R.layout.fragment_remote_access_log, and no data is loaded
 * here, so the layout alone supplies its text.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.vams.R;

/**
 * Remote access log: title and its text (tag "FragmentRemoteAccessLog").
 */
public class RemoteAccessLogFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_remote_access_log, container, false);
    }
}
