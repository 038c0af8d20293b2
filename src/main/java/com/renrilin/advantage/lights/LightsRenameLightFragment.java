package com.renrilin.advantage.lights;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.model.DataLight;
import com.renrilin.advantage.model.LightData;
import com.renrilin.advantage.model.LightStore;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.util.ArrayList;

/**
 * Lists the lights (tag "FragmentLightsRenameLight"); a tap asks for a new name and sends it to
 * the hub. Group entries (type 1) are renamed on the group page instead.
 */
public class LightsRenameLightFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /** Which light type this page lists: groups when true, lights otherwise. */
    boolean groups = false;

    private final ArrayList<String> ids = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(groups ? R.layout.fragment_lights_groups_rename : R.layout.fragment_lights_rename_light, container, false);
        ListView list = rootView.findViewById(R.id.scr_list);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ids.clear();
        adapter.clear();
        synchronized (AppState.class) {
            LightStore store = AppState.getInstance().stores.lightStore;
            for (String id : store.getLightList()) {
                LightData light = store.getLight(id);
                if (groups == (light.type != null && light.type == 1)) {
                    ids.add(id);
                    adapter.add(light.name);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        final EditText input = new EditText(getContext());
        input.setText(adapter.getItem(position));
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.scr_name_hint)
                .setView(input)
                .setPositiveButton(R.string.scr_save, (dialog, which) -> rename(position, input.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void rename(int position, String name) {
        if (name.isEmpty()) {
            return;
        }
        DataLight update = new DataLight();
        update.id = ids.get(position);
        update.name = name;
        AppUtils.sendCommand(getContext(), "setLight",
                "json=" + Uri.encode(new Gson().toJson(update)));
        adapter.remove(adapter.getItem(position));
        adapter.insert(name, position);
    }
}
