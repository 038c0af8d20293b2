/*
 * Binds one light's alarm settings to its row and edits them in place. show reads the light
 * through light() under the AppState lock and fills in the name, the check box and, where the
 * layout has it, the level. onClick changes that same LightData object and then calls show to
 * redraw the row.
 */
package com.renrilin.advantage.lights;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renrilin.advantage.enums.LightPowerState;
import com.renrilin.advantage.model.LightData;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * One light of the alarm edit grid: its name, whether the alarm turns it on, and for a dimmer the
 * level (the relay layout has no level views). Changes are written into the light store's
 * alarm-edit copy of the light.
 */
class LightViewHolder extends BaseAlarmEditViewHolder {

    private static final int DIM_STEP = 10;

    private final TextView nameText;
    private final CheckBox onCheck;
    private final TextView valueText;
    private final View minusButton;
    private final View plusButton;

    LightViewHolder(View view, int viewType) {
        super(view, "com.renrilin.advantage.lightDataUpdate");
        nameText = view.findViewById(R.id.alarm_light_name);
        onCheck = view.findViewById(R.id.alarm_light_on);
        valueText = view.findViewById(R.id.alarm_light_value);
        minusButton = view.findViewById(R.id.alarm_light_minus);
        plusButton = view.findViewById(R.id.alarm_light_plus);
        onCheck.setOnClickListener(this);
        // The relay layout has no level buttons, so they are wired only when both exist.
        if (minusButton != null && plusButton != null) {
            minusButton.setOnClickListener(this);
            plusButton.setOnClickListener(this);
        }
    }

    @Override
    void show() {
        synchronized (AppState.class) {
            LightData light = light();
            if (light == null) {
                return;
            }
            nameText.setText(light.name);
            boolean on = light.state == LightPowerState.on;
            onCheck.setChecked(on);
            if (valueText != null) {
                Integer value = light.value;
                valueText.setText(value == null ? "" : value + "%");
                valueText.setEnabled(on);
            }
        }
    }

    @Override
    public void onClick(View view) {
        synchronized (AppState.class) {
            LightData light = light();
            if (light == null) {
                return;
            }
            int id = view.getId();
            // A CheckBox has already toggled itself when its click listener runs, so isChecked
            // gives the new state.
            if (id == R.id.alarm_light_on) {
                light.state = onCheck.isChecked() ? LightPowerState.on : LightPowerState.off;
            } else {
                Integer current = light.value;
                // A light with no level starts from 100.
                int value = current == null ? 100 : current;
                value += id == R.id.alarm_light_plus ? DIM_STEP : -DIM_STEP;
                // The level moves in steps of 10 and is held between 10 and 100: minus on 10 gives
                // 0, which is raised to 10; plus on 95 gives 105, which is cut to 100; plus on no
                // level gives 110, which is cut to 100.
                light.value = Math.max(DIM_STEP, Math.min(100, value));
                // Changing the level also switches the light on in the alarm.
                light.state = LightPowerState.on;
            }
        }
        // Called after the lock is released; show takes the lock itself.
        show();
    }
}
