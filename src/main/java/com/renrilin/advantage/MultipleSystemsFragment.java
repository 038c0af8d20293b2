package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.model.SystemData;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.util.ArrayList;

/**
 * Lists the systems found (AppState.systems) and applies the one chosen with
 * ActivityMain.useDevice (tag "FragmentMultipleSystems"). The list refills when system data
 * arrives.
 */
public class MultipleSystemsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private final ArrayList<SystemData> systems = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_multiple_systems, container, false);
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
                new IntentFilter("com.renrilin.advantage.systemDataUpdate"));
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    private void refresh() {
        systems.clear();
        adapter.clear();
        synchronized (AppState.class) {
            for (SystemData systemData : AppState.getInstance().systems) {
                systems.add(systemData);
                String name = systemData.system != null ? systemData.system.name : null;
                adapter.add(name != null && !name.isEmpty() ? name : getString(R.string.scr_system_default, systems.size()));
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ActivityMain main = ActivityMain.getInstance();
        if (main != null && position < systems.size()) {
            main.useDevice(systems.get(position));
        }
    }
}
