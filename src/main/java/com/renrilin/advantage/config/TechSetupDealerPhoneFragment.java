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
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.util.Collections;

/**
 * The dealer phone number shown on the setup pages (tag "FragmentTechSetupDealerPhone"). Save
 * sends it to the hub and returns to the technician menu.
 */
public class TechSetupDealerPhoneFragment extends BaseFragment implements View.OnClickListener {

    private EditText edit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tech_setup_dealer_phone, container, false);
        edit = rootView.findViewById(R.id.scr_edit);
        rootView.findViewById(R.id.scr_save).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        synchronized (AppState.class) {
            edit.setText(AppState.getInstance().data.system.myPlaceDealerPhoneNumber);
        }
    }

    @Override
    public void onClick(View v) {
        String value = edit.getText().toString().trim();
        if (value.isEmpty()) {
            return;
        }
        synchronized (AppState.class) {
            AppState.getInstance().data.system.myPlaceDealerPhoneNumber = value;
        }
        AppUtils.sendCommand(getContext(), "setSystem",
                "json=" + Uri.encode(new Gson().toJson(Collections.singletonMap("myPlaceDealerPhoneNumber", value))));
        AppUtils.showFragment(getActivity(), "FragmentTechSetupLaunch", 0);
    }
}
