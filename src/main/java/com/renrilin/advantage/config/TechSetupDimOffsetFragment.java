/*
 * Sets each dimmer's offset. onCreateView builds a grid of dimOffsetSettingStore's items with
 * number_lights_portrait columns and leaves the slider disabled. onItemSelected records the pick,
 * loads its current offset from lightStore and enables the slider. Slider movement only redraws
 * the label; a setLight command is sent only when the slider is released. The adapter's light
 * listener is registered in onResume and removed in onPause, so it runs only while the page is
 * visible.
 */
package com.renrilin.advantage.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.lights.LightDimOffsetAdapter;
import com.renrilin.advantage.model.LightData;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Dimmer offsets (tag "FragmentTechSetupDMDimOffset"): the dimmers in a LightDimOffsetAdapter
 * grid; the offset of the one picked is set with the slider and sent to the hub as the light's
 * dimOffset (setLight).
 */
public class TechSetupDimOffsetFragment extends BaseFragment
        implements LightDimOffsetAdapter.DimOffsetSelectListener, SeekBar.OnSeekBarChangeListener {

    private LightDimOffsetAdapter adapter;
    private TextView selectedText;
    private SeekBar offsetBar;
    private SceneItem selected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tech_setup_dim_offset, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.scr_recycler);
        GridLayoutManager layoutManager = new GridLayoutManager(inflater.getContext(),
                getResources().getInteger(R.integer.number_lights_portrait));
        recyclerView.setLayoutManager(layoutManager);
        ArrayList<SceneItem> items;
        synchronized (AppState.class) {
            // The store is read under the AppState class lock, as every other AppState read here
            // is.
            items = AppState.getInstance().stores.dimOffsetSettingStore.getItemsForDimOffsetSetup();
        }
        adapter = new LightDimOffsetAdapter(layoutManager, items, this);
        recyclerView.setAdapter(adapter);
        selectedText = rootView.findViewById(R.id.scr_text);
        offsetBar = rootView.findViewById(R.id.scr_seek);
        // Disabled until a dimmer is picked, so no offset can be moved or sent while selected is
        // still null.
        offsetBar.setEnabled(false);
        offsetBar.setOnSeekBarChangeListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.registerLightListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.unregisterLightListener();
    }

    @Override
    public void onItemSelected(SceneItem dimOffset) {
        // Assigned before setProgress below, because that call fires onProgressChanged, which
        // needs selected to redraw the label.
        selected = dimOffset;
        LightData light;
        synchronized (AppState.class) {
            light = AppState.getInstance().stores.lightStore.getLight(dimOffset.id);
        }
        // A light missing from the store, or one without a dimOffset, starts at 0.
        offsetBar.setProgress(light == null || light.dimOffset == null ? 0 : light.dimOffset);
        offsetBar.setEnabled(true);
        showSelected();
    }

    private void showSelected() {
        selectedText.setText(getString(R.string.scr_dim_offset_selected, selected.name, offsetBar.getProgress()));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress can change before any pick, for example during layout, and showSelected would
        // then read a null selected.
        if (selected != null) {
            showSelected();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Sending on release rather than on every progress change means a drag from 10 to 60
        // produces a single setLight with dimOffset 60.
        if (selected != null) {
            Map<String, Object> update = new HashMap<>();
            // The map is serialised by Gson to a JSON object with the id and dimOffset fields and
            // sent after the "json=" prefix.
            update.put("id", selected.id);
            update.put("dimOffset", seekBar.getProgress());
            AppUtils.sendCommand(getContext(), "setLight", "json=" + new Gson().toJson(update));
        }
    }
}
