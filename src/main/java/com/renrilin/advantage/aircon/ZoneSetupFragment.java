/*
 * Fills the list from the current aircon's zones map. It adds zone keys to items at the same time
 * as labels go to the adapter, so a row position maps to its key. A click passes that key as the
 * extra argument of showFragment, and the rename page reads it back from
 * ActivityMain.fragmentArgument.
 */
package com.renrilin.advantage.aircon;

import android.view.View;
import android.widget.AdapterView;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseListFragment;
import com.renrilin.advantage.model.Aircon;
import com.renrilin.advantage.model.AirconZone;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.util.Map;

/**
 * Lists the zones of the aircon in use (tag "FragmentZoneSetup"); a zone opens its rename page
 * with the zone key as the screen argument.
 */
public class ZoneSetupFragment extends BaseListFragment<String> {

    public ZoneSetupFragment() {
        super(R.layout.fragment_zone_setup, null);
    }

    @Override
    protected void fill() {
        Aircon aircon = AppState.getInstance().getCurrentAircon();
        // With no aircon or no zones, the list stays empty. A zone with no name is listed by its
        // key.
        if (aircon != null && aircon.zones != null) {
            for (Map.Entry<String, AirconZone> entry : aircon.zones.entrySet()) {
                items.add(entry.getKey());
                adapter.add(entry.getValue().name != null ? entry.getValue().name : entry.getKey());
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppUtils.showFragment(getActivity(), "FragmentZoneRenameAndSetupSensor", 0, items.get(position));
    }
}
