/*
 * Edits the lights alarm and sends it to the hub. onCreateView asks the light store for alarm-edit
 * copies of the lights, seeded from the saved alarm, and hands that same list to the grid adapter,
 * whose rows change those objects. Save reads the list back, so edits reach the command without
 * any copying. The adapter listens for light updates only between onResume and onPause.
 */
package com.renrilin.advantage.lights;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.model.DataLight;
import com.renrilin.advantage.model.LightData;
import com.renrilin.advantage.model.SystemData;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The lights alarm (tag "FragmentLightsAlarmSetTime"): its time, and in the LightAlarmEditAdapter
 * grid which lights it turns on and to which level. It opens on the alarm last saved (the hub's
 * myLightsAlarm), or on the clock and the live lights when none is saved. Save sends both to the
 * hub with setLightsAlarm and returns to the lights summary.
 */
public class LightsAlarmSetTimeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Shared with the adapter; it is cleared and refilled on each onCreateView so a rebuilt view
     * doesn't keep stale entries.
     */
    private final ArrayList<LightData> lights = new ArrayList<>();
    private LightAlarmEditAdapter adapter;
    private TimePicker timePicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lights_alarm_set_time, container, false);
        timePicker = rootView.findViewById(R.id.scr_time);
        AppUtils.setupTimePicker(timePicker);
        RecyclerView recyclerView = rootView.findViewById(R.id.scr_recycler);
        GridLayoutManager layoutManager = new GridLayoutManager(inflater.getContext(),
                getResources().getInteger(R.integer.number_lights_portrait));
        recyclerView.setLayoutManager(layoutManager);
        synchronized (AppState.class) {
            SystemData.LightsAlarm saved = AppState.getInstance().data.myLightsAlarm;
            lights.clear();
            lights.addAll(AppState.getInstance().stores.lightStore.startAlarmEdit(saved));
            if (saved != null && saved.time != null) {
                // The alarm time is minutes after midnight, and the picker's minute is treated as
                // a count of quarter hours: 450 gives hour 7, and 450 % 60 / 15 gives 2.
                timePicker.setCurrentHour(saved.time / 60);
                timePicker.setCurrentMinute(saved.time % 60 / 15);
            }
        }
        adapter = new LightAlarmEditAdapter(layoutManager, lights);
        recyclerView.setAdapter(adapter);
        rootView.findViewById(R.id.scr_save).setOnClickListener(this);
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
    public void onClick(View v) {
        Map<String, Object> alarm = new HashMap<>();
        // The reverse of the reading above: hour 7 with minute 2 gives 7 * 60 + 2 * 15 = 450.
        alarm.put("time", timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute() * 15);
        Map<String, DataLight> alarmLights = new HashMap<>();
        synchronized (AppState.class) {
            // Each edit copy becomes a DataLight keyed by light id, under the lock because the
            // rows change the same objects.
            for (LightData light : lights) {
                DataLight alarmLight = new DataLight();
                alarmLight.updateLightDataForScene(light);
                alarmLights.put(light.id, alarmLight);
            }
        }
        alarm.put("lights", alarmLights);
        AppUtils.sendCommand(getContext(), "setLightsAlarm", "json=" + new Gson().toJson(alarm));
        // Returns to the lights summary straight after sending, without waiting for the hub.
        AppUtils.showFragment(getActivity(), "FragmentLightsSummary", 0);
    }
}
