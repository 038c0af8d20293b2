package com.renrilin.advantage.lights;

import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseListFragment;
import com.renrilin.advantage.enums.LightPowerState;
import com.renrilin.advantage.model.DataLight;
import com.renrilin.advantage.model.LightData;
import com.renrilin.advantage.model.LightStore;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * The lights with their state (tag "FragmentLights"). Tapping a light switches it on or off
 * through the hub; the list follows the light data the hub sends back.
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
            adapter.add(light.value != null && light.state == LightPowerState.on ? text + " " + light.value + "%" : text);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DataLight update = new DataLight();
        update.id = items.get(position);
        synchronized (AppState.class) {
            LightData light = AppState.getInstance().stores.lightStore.getLight(update.id);
            update.state = light != null && light.state == LightPowerState.on ? LightPowerState.off : LightPowerState.on;
        }
        AppUtils.sendCommand(getContext(), "setLight",
                "json=" + new Gson().toJson(update));
    }
}
