/*
 * showValue reads the zone key from ActivityMain.fragmentArgument and keeps it in zoneKey, and
 * save uses that same key. The update sent through AppState.updateAircon is a partial Aircon: the
 * uid plus a one-entry zones map that holds only the new name. Both steps read the current aircon
 * from AppState.
 */
package com.renrilin.advantage.aircon;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseEditFragment;
import com.renrilin.advantage.model.Aircon;
import com.renrilin.advantage.model.AirconZone;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.util.TreeMap;

/**
 * Renames one zone of the aircon in use (tag "FragmentZoneRenameAndSetupSensor"; the zone key is
 * the screen argument) and returns to zone setup.
 */
public class ZoneRenameAndSetupSensorFragment extends BaseEditFragment {

    private String zoneKey;

    public ZoneRenameAndSetupSensorFragment() {
        super(R.layout.fragment_zone_rename_and_setup_sensor);
    }

    @Override
    protected void showValue() {
        // save uses the key stored here, so it renames the zone whose name was shown.
        zoneKey = ActivityMain.fragmentArgument.get();
        Aircon aircon = AppState.getInstance().getCurrentAircon();
        // If the aircon, its zones map or the zone is missing, the field shows empty.
        AirconZone zone = aircon != null && aircon.zones != null ? aircon.zones.get(zoneKey) : null;
        edit.setText(zone != null ? zone.name : "");
    }

    @Override
    protected void save(String name) {
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            Aircon current = appState.getCurrentAircon();
            if (current == null) {
                return;
            }
            Aircon update = new Aircon(current.info.uid);
            AirconZone zone = new AirconZone();
            zone.name = name;
            // Only the name is set on the new zone, so the update leaves every other zone field
            // unset.
            update.zones = new TreeMap<>();
            update.zones.put(zoneKey, zone);
            appState.updateAircon(getContext(), update);
        }
        AppUtils.showFragment(getActivity(), "FragmentZoneSetup", 0);
    }
}
