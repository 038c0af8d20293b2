/*
 * Lists each light with its state and level, and turns a tapped light on or off through the ramp.
 * fill keeps items and the adapter text in step, so a row's position also indexes its light id. A
 * tap reads the light's state under the lock, chooses the ramp's start and end levels, and starts
 * the ramp.
 */
package com.renrilin.advantage.lights;

import android.view.View;
import android.widget.AdapterView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.BaseListFragment;
import com.renrilin.advantage.enums.LightPowerState;
import com.renrilin.advantage.manager.NativeConnectionManager;
import com.renrilin.advantage.model.LightData;
import com.renrilin.advantage.model.LightStore;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * The lights with their state (tag "FragmentLights"). Tapping a light fades it on (to its level,
 * or full when it has none) or off through the V2 ramp (RampTimingV2); the list follows the
 * light data, stepped by the ramp and as the hub sends it back.
 */
public class LightsFragment extends BaseListFragment<String> {

    public LightsFragment() {
        super(R.layout.fragment_lights, "com.renrilin.advantage.lightDataUpdate");
    }

    @Override
    protected void fill() {
        LightStore store = AppState.getInstance().stores.lightStore;
        for (String id : store.getLightList()) {
            LightData light = store.getLight(id);
            items.add(id);
            String text = light.name + "  " + (light.state != null ? light.state : "");
            // The level is shown only for a light that is on and has one, for example "Hall  on
            // 80%".
            adapter.add(light.value != null && light.state == LightPowerState.on ? text + " " + light.value + "%" : text);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String lightId = items.get(position);
        int from;
        int to;
        synchronized (AppState.class) {
            LightData light = AppState.getInstance().stores.lightStore.getLight(lightId);
            boolean on = light != null && light.state == LightPowerState.on;
            int level = light != null && light.value != null && light.value > 0 ? light.value : 100;
            // A light on at 60 ramps from 60 to 0, and a light off at 60 ramps from 0 to 60; a
            // level of 0 or none counts as 100.
            from = on ? level : 0;
            to = on ? 0 : level;
        }
        NativeConnectionManager.getInstance().lightsRampV2.start(getContext(), lightId, from, to);
        ((ActivityMain) getActivity()).rescheduleLightsRampV2();
    }
}
