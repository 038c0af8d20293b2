/*
 * Shows a group's name as a header row. The base class is given the group update action, and show
 * reads the group through light() under the AppState lock, keeping the old text when light()
 * returns null.
 */
package com.renrilin.advantage.lights;

import android.view.View;
import android.widget.TextView;

import com.renrilin.advantage.model.LightData;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * A group's name as a full-width header row of the alarm edit grid.
 */
class LightGroupHeaderViewHolder extends BaseAlarmEditViewHolder {

    private final TextView nameText;

    LightGroupHeaderViewHolder(View view, int viewType) {
        super(view, "com.renrilin.advantage.lightGroupUpdate");
        nameText = view.findViewById(R.id.alarm_group_name);
    }

    @Override
    void show() {
        synchronized (AppState.class) {
            LightData group = light();
            if (group != null) {
                nameText.setText(group.name);
            }
        }
    }
}
