/*
 * One scene-editor row, bound by position, that edits the matching SceneItem in place. bind finds
 * the item by position, shows it and keeps only its id. A click looks the item up again by that id
 * under the AppState lock, changes the field the control stands for, and redraws the row through
 * show. Heading layouts have no checkbox, so everything after the name is skipped for them.
 */
package com.renrilin.advantage.scenes;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renrilin.advantage.enums.LightPowerState;
import com.renrilin.advantage.lights.BaseViewHolder;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * A light, thing or monitor row of the scene editor, or a group heading (no checkbox). The
 * checkbox includes the item in the scene; the toggle sets what the scene does with it: a light
 * on or off, a thing up (100) or down (0), a monitor enabled or disabled.
 */
public class ViewHolderItemInEditScene extends BaseViewHolder {

    private final TextView nameText;
    private final CheckBox includeCheckBox;
    private final ToggleButton stateToggle;
    /**
     * Only the id is kept, so a click acts on whatever object the store holds under that id at
     * that moment. It is null when the position had no item.
     */
    private String sceneItemId;

    ViewHolderItemInEditScene(View v) {
        super(v);
        nameText = v.findViewById(R.id.scene_item_name);
        includeCheckBox = v.findViewById(R.id.scene_item_checkbox);
        stateToggle = v.findViewById(R.id.scene_item_state);
        // The toggle is used only where the checkbox exists, so a heading layout needs neither of
        // them.
        if (includeCheckBox != null) {
            includeCheckBox.setOnClickListener(this);
            stateToggle.setOnClickListener(this);
        }
    }

    @Override
    public void bind(int position) {
        synchronized (AppState.class) {
            SceneItem item = AppState.getInstance().stores.sceneStore.getItemAtPositionForSceneEdit(position);
            sceneItemId = item == null ? null : item.id;
            show(item);
        }
    }

    private void show(SceneItem item) {
        if (item == null) {
            return;
        }
        nameText.setText(item.name);
        if (includeCheckBox == null) {
            return;
        }
        // A null enableInScene counts as not included. The toggle is then disabled and dimmed to
        // 30%, so the item's action cannot change until the item is included.
        boolean included = item.enableInScene != null && item.enableInScene;
        includeCheckBox.setChecked(included);
        boolean on;
        String textOn;
        String textOff;
        if (item.itemType != null && item.itemType == SceneItem.ITEM_THING) {
            // Any value above 0 shows as Up; a blind at 40, for example, reads Up. A click then
            // sets exactly 100 or 0.
            on = item.value != null && item.value > 0;
            textOn = "Up";
            textOff = "Down";
        } else if (item.itemType != null && item.itemType == SceneItem.ITEM_MONITOR) {
            on = item.monitor != null && item.monitor.monitorEnabled != null && item.monitor.monitorEnabled;
            textOn = "Enabled";
            textOff = "Disabled";
        } else {
            // Lights, and items with a null itemType, use the power state.
            on = item.state == LightPowerState.on;
            textOn = "On";
            textOff = "Off";
        }
        stateToggle.setTextOn(textOn);
        stateToggle.setTextOff(textOff);
        stateToggle.setChecked(on);
        stateToggle.setEnabled(included);
        stateToggle.setAlpha(included ? 1f : 0.3f);
    }

    @Override
    public void onClick(View v) {
        synchronized (AppState.class) {
            SceneItem item = AppState.getInstance().stores.sceneStore.getItemForSceneEdit(sceneItemId);
            if (item == null) {
                return;
            }
            if (v == includeCheckBox) {
                // The checkbox has already toggled itself when the click arrives, so isChecked is
                // the new choice.
                item.enableInScene = includeCheckBox.isChecked();
                // the item's group heading is included when all of its group is
                SceneItem header = AppState.getInstance().stores.sceneStore.getItemForSceneEdit(item.groupId);
                if (header != null) {
                    AppState.getInstance().stores.sceneStore.checkAndUpdateGroupIncludedStateInEditSceneForAnItem(header);
                }
            } else if (v == stateToggle) {
                boolean on = stateToggle.isChecked();
                if (item.itemType != null && item.itemType == SceneItem.ITEM_THING) {
                    // In a scene, things only ever get exactly 100 or 0.
                    item.value = on ? 100 : 0;
                } else if (item.itemType != null && item.itemType == SceneItem.ITEM_MONITOR) {
                    if (item.monitor != null) {
                        item.monitor.monitorEnabled = on;
                    }
                } else {
                    item.state = on ? LightPowerState.on : LightPowerState.off;
                    // Switching a light on that has no level, or level 0, sets it to 100 so the
                    // scene does not turn it on at zero. Switching it off keeps the level.
                    if (on && (item.value == null || item.value == 0)) {
                        item.value = 100;
                    }
                }
            }
            // The row is redrawn from the item so the toggle's enabled state and dimming follow
            // the checkbox at once.
            show(item);
        }
    }
}
