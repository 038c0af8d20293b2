package com.renrilin.advantage.config;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.aircon.AirconUtils;
import com.renrilin.advantage.vams.R;

import java.util.Collections;

/**
 * Shows the activation status the hub reports and passes an activation code the technician
 * enters on to the hub (tag "FragmentTechSetupActivationCode"). The hub alone judges the code;
 * nothing here changes the status.
 */
public class TechSetupActivationCodeFragment extends BaseFragment implements View.OnClickListener {

    private TextView statusText;
    private EditText codeEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tech_setup_activation_code, container, false);
        statusText = rootView.findViewById(R.id.scr_text);
        codeEdit = rootView.findViewById(R.id.scr_edit);
        rootView.findViewById(R.id.scr_save).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        statusText.setText(getString(R.string.scr_activation_status, String.valueOf(AirconUtils.getActivationStatus())));
    }

    @Override
    public void onClick(View v) {
        String code = codeEdit.getText().toString().trim();
        if (code.isEmpty()) {
            return;
        }
        AppUtils.sendCommand(getContext(), "setSystem",
                "json=" + Uri.encode(new Gson().toJson(Collections.singletonMap("activationCode", code))));
        AppUtils.showFragment(getActivity(), "FragmentTechSetupLaunch", 0);
    }
}
