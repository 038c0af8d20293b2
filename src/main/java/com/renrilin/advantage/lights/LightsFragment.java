package com.renrilin.advantage.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.enums.LightPowerState;
import com.renrilin.advantage.model.DataLight;
import com.renrilin.advantage.model.LightData;
import com.renrilin.advantage.model.LightStore;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.util.ArrayList;

/**
 * The lights with their state (tag "FragmentLights"). Tapping a light switches it on or off
 * through the hub; the list follows the light data the hub sends back.
 */
public class LightsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private final ArrayList<String> ids = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lights, container, false);
        ListView list = rootView.findViewById(R.id.scr_list);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver,
                new IntentFilter("com.renrilin.advantage.lightDataUpdate"));
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    private void refresh() {
        ids.clear();
        adapter.clear();
        synchronized (AppState.class) {
            LightStore store = AppState.getInstance().stores.lightStore;
            for (String id : store.getLightList()) {
                LightData light = store.getLight(id);
                ids.add(id);
                String text = light.name + "  " + (light.state != null ? light.state : "");
                adapter.add(light.value != null && light.state == LightPowerState.on ? text + " " + light.value + "%" : text);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DataLight update = new DataLight();
        update.id = ids.get(position);
        synchronized (AppState.class) {
            LightData light = AppState.getInstance().stores.lightStore.getLight(update.id);
            update.state = light != null && light.state == LightPowerState.on ? LightPowerState.off : LightPowerState.on;
        }
        AppUtils.sendCommand(getContext(), "setLight",
                "json=" + Uri.encode(new Gson().toJson(update)));
    }
}
