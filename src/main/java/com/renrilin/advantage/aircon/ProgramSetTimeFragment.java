/*
 * Shows and edits startTime of the scene store's edit copy, held as minutes since midnight. The
 * picker's minute field is read as a quarter-hour index. Both buttons first write the picker back
 * into the edit copy, so a trip to the days page keeps the chosen time. Only Save hands the scene
 * to SceneSaver before moving on.
 */
package com.renrilin.advantage.aircon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.lights.SceneSaver;
import com.renrilin.advantage.model.Scene;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * Start time of the program being edited (the scene store's edit copy; tag
 * "FragmentProgramSetTime"), in quarter hours. "Days" opens the day picker; Save sends the
 * program to the hub and returns to the program list.
 */
public class ProgramSetTimeFragment extends BaseFragment implements View.OnClickListener {

    private TimePicker timePicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_program_set_time, container, false);
        timePicker = rootView.findViewById(R.id.scr_time);
        AppUtils.setupTimePicker(timePicker);
        rootView.findViewById(R.id.scr_set_days).setOnClickListener(this);
        rootView.findViewById(R.id.scr_save).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        synchronized (AppState.class) {
            Scene scene = AppState.getInstance().stores.sceneStore.editSceneData;
            // A null start shows midnight. Example: startTime 570 shows hour 9 and index 2 (570 %
            // 60 = 30, and 30 / 15 = 2). Minutes that are not a multiple of 15 round down.
            int start = scene.startTime != null ? scene.startTime : 0;
            timePicker.setCurrentHour(start / 60);
            timePicker.setCurrentMinute(start % 60 / 15);
        }
    }

    @Override
    public void onClick(View v) {
        Scene scene;
        synchronized (AppState.class) {
            scene = AppState.getInstance().stores.sceneStore.editSceneData;
            // This is the inverse of onResume: hour 9 and index 2 give 9 * 60 + 2 * 15 = 570. It
            // runs for either button, before the branch.
            scene.startTime = timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute() * 15;
        }
        if (v.getId() == R.id.scr_set_days) {
            AppUtils.showFragment(getActivity(), "FragmentProgramSetDays", 0);
        } else {
            SceneSaver.getInstance().saveScene(getContext(), scene);
            AppUtils.showFragment(getActivity(), "FragmentPrograms", 0);
        }
    }
}
