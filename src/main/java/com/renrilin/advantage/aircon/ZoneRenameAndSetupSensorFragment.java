package com.renrilin.advantage.aircon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.model.Aircon;
import com.renrilin.advantage.model.AirconZone;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.util.TreeMap;

/**
 * Renames one zone of the aircon in use (tag "FragmentZoneRenameAndSetupSensor"; the zone key is
 * the screen argument) and returns to zone setup.
 */
public class ZoneRenameAndSetupSensorFragment extends BaseFragment implements View.OnClickListener {

    private EditText nameEdit;
    private String zoneKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_zone_rename_and_setup_sensor, container, false);
        nameEdit = rootView.findViewById(R.id.scr_edit);
        rootView.findViewById(R.id.scr_save).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        zoneKey = ActivityMain.fragmentArgument.get();
        synchronized (AppState.class) {
            Aircon aircon = AppState.getInstance().getCurrentAircon();
            AirconZone zone = aircon != null && aircon.zones != null ? aircon.zones.get(zoneKey) : null;
            nameEdit.setText(zone != null ? zone.name : "");
        }
    }

    @Override
    public void onClick(View v) {
        String name = nameEdit.getText().toString().trim();
        if (name.isEmpty()) {
            return;
        }
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            Aircon current = appState.getCurrentAircon();
            if (current == null) {
                return;
            }
            Aircon update = new Aircon(current.info.uid);
            AirconZone zone = new AirconZone();
            zone.name = name;
            update.zones = new TreeMap<>();
            update.zones.put(zoneKey, zone);
            appState.updateAircon(getContext(), update);
        }
        AppUtils.showFragment(getActivity(), "FragmentZoneSetup", 0);
    }
}
