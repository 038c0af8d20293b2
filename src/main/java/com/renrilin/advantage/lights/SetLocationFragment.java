/*
 * Edits the system latitude and longitude and sends them with setSystem. onResume refills the
 * fields from AppState each time the page comes back. Save checks the input before sending
 * anything, then returns to the scene time page or to advanced setup, depending on which tag
 * opened the page.
 */
package com.renrilin.advantage.lights;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;
import com.renrilin.advantage.AppConfig;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.model.SystemInfo;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The system's location, from which the sunset scene's time is worked out (tags
 * "FragmentSceneSetLocation" from the scene editor and "FragmentSetLocation" from advanced setup).
 * Save sends the latitude and longitude to the hub and returns to the screen that opened it.
 */
public class SetLocationFragment extends BaseFragment implements View.OnClickListener {

    private EditText latitudeEdit;
    private EditText longitudeEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_set_location, container, false);
        latitudeEdit = rootView.findViewById(R.id.scr_latitude);
        longitudeEdit = rootView.findViewById(R.id.scr_longitude);
        rootView.findViewById(R.id.scr_save).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        synchronized (AppState.class) {
            SystemInfo system = AppState.getInstance().data.system;
            // A missing value shows as an empty field, which save then rejects.
            latitudeEdit.setText(system.latitude != null ? String.valueOf(system.latitude) : "");
            longitudeEdit.setText(system.longitude != null ? String.valueOf(system.longitude) : "");
        }
    }

    @Override
    public void onClick(View v) {
        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(latitudeEdit.getText().toString().trim());
            longitude = Double.parseDouble(longitudeEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            return;
        }
        // Out-of-range values are also dropped silently: latitude 95 or longitude -181 is refused,
        // while -33.9 and 151.2 pass.
        if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
            return;
        }
        Map<String, Double> location = new HashMap<>();
        location.put("latitude", latitude);
        location.put("longitude", longitude);
        AppUtils.sendCommand(getContext(), "setSystem", "json=" + new Gson().toJson(location));
        // Opened as "FragmentSceneSetLocation", the page returns to the scene time page; under any
        // other tag it returns to advanced setup.
        AppUtils.showFragment(getActivity(), "FragmentSceneSetLocation".equals(AppConfig.currentFragmentTag.get())
                ? "FragmentSceneSetTime" : "FragmentAdvancedSetup", 0);
    }
}
