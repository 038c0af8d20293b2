/*
 * Information page with one button: onCreateView wires R.id.scr_open_log to this fragment, and
 * onClick opens the remote access log screen by tag.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.vams.R;

/**
 * What remote access is, with a link to the remote access log (tag "FragmentRemoteAccess").
 */
public class RemoteAccessFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_remote_access, container, false);
        rootView.findViewById(R.id.scr_open_log).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Only one view has this listener, so v is not checked.
        AppUtils.showFragment(getActivity(), "FragmentRemoteAccessLog", 0);
    }
}
