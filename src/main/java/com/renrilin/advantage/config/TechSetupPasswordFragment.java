package com.renrilin.advantage.config;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.vams.R;

import java.util.Collections;

/**
 * Sets the technician password kept by the hub (tag "FragmentTechSetupPassword"). Save sends it
 * and returns to advanced setup.
 */
public class TechSetupPasswordFragment extends BaseFragment implements View.OnClickListener {

    private EditText edit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tech_setup_password, container, false);
        edit = rootView.findViewById(R.id.scr_edit);
        rootView.findViewById(R.id.scr_save).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        String value = edit.getText().toString().trim();
        if (value.isEmpty()) {
            return;
        }
        AppUtils.sendCommand(getContext(), "setSystem",
                "json=" + Uri.encode(new Gson().toJson(Collections.singletonMap("techPassword", value))));
        AppUtils.showFragment(getActivity(), "FragmentAdvancedSetup", 0);
    }
}
