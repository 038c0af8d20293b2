/*
 * Edits the weekday mask of the scene store's edit copy. onResume unpacks activeDays into seven
 * toggles, and the save click packs them back; both steps run under the AppState class lock. The
 * toggles array is indexed like DAYS, so toggle i always stands for bit i of the mask.
 */
package com.renrilin.advantage.aircon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.model.Scene;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * Days of the program being edited (tag "FragmentProgramSetDays"): Sunday is bit 0 of activeDays
 * up to Saturday bit 6, as in the scene editor. Save returns to the time page.
 */
public class ProgramSetDaysFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The order of these ids fixes the mask: index i becomes bit 1 << i.
     */
    private static final int[] DAYS = {R.id.scr_day0, R.id.scr_day1, R.id.scr_day2, R.id.scr_day3,
            R.id.scr_day4, R.id.scr_day5, R.id.scr_day6};
    private final ToggleButton[] toggles = new ToggleButton[DAYS.length];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_program_set_days, container, false);
        for (int i = 0; i < DAYS.length; i++) {
            toggles[i] = rootView.findViewById(DAYS[i]);
        }
        rootView.findViewById(R.id.scr_save).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        synchronized (AppState.class) {
            Scene scene = AppState.getInstance().stores.sceneStore.editSceneData;
            // A null mask shows every day off. Example: 34 (binary 0100010) checks toggles 1 and
            // 5.
            int days = scene.activeDays != null ? scene.activeDays : 0;
            for (int i = 0; i < toggles.length; i++) {
                toggles[i].setChecked((days & (1 << i)) != 0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Building from zero replaces the whole mask rather than merging into the old one. With no
        // day checked, 0 is saved, not null.
        int days = 0;
        for (int i = 0; i < toggles.length; i++) {
            if (toggles[i].isChecked()) {
                days |= 1 << i;
            }
        }
        synchronized (AppState.class) {
            AppState.getInstance().stores.sceneStore.editSceneData.activeDays = days;
        }
        AppUtils.showFragment(getActivity(), "FragmentProgramSetTime", 0);
    }
}
