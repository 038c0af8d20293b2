package com.renrilin.advantage.aircon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.model.Aircon;
import com.renrilin.advantage.model.AirconZone;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Lists the zones of the aircon in use (tag "FragmentZoneSetup"); a zone opens its rename page
 * with the zone key as the screen argument.
 */
public class ZoneSetupFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private final ArrayList<String> keys = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_zone_setup, container, false);
        ListView list = rootView.findViewById(R.id.scr_list);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        keys.clear();
        adapter.clear();
        synchronized (AppState.class) {
            Aircon aircon = AppState.getInstance().getCurrentAircon();
            if (aircon != null && aircon.zones != null) {
                for (Map.Entry<String, AirconZone> entry : aircon.zones.entrySet()) {
                    keys.add(entry.getKey());
                    adapter.add(entry.getValue().name != null ? entry.getValue().name : entry.getKey());
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppUtils.showFragment(getActivity(), "FragmentZoneRenameAndSetupSensor", 0, keys.get(position));
    }
}
