package com.renrilin.advantage.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.enums.LightPowerState;
import com.renrilin.advantage.model.LightData;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.lang.ref.WeakReference;

/**
 * One light of the alarm edit grid: its name, whether the alarm turns it on, and for a dimmer the
 * level (the relay layout has no level views). Changes are written into the light store's
 * alarm-edit copy of the light.
 */
class LightViewHolder extends BaseViewHolder {

    private static final int DIM_STEP = 10;

    private final TextView nameText;
    private final CheckBox onCheck;
    private final TextView valueText;
    private final View minusButton;
    private final View plusButton;
    private final LightUpdateReceiver receiver = new LightUpdateReceiver(this);
    private int position = -1;

    private static class LightUpdateReceiver extends BroadcastReceiver {
        private final WeakReference<LightViewHolder> holder;

        LightUpdateReceiver(LightViewHolder holder) {
            this.holder = new WeakReference<>(holder);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LightViewHolder myHolder = holder.get();
            if (myHolder != null) {
                myHolder.show();
            }
        }
    }

    LightViewHolder(View view, int viewType) {
        super(view);
        nameText = view.findViewById(R.id.alarm_light_name);
        onCheck = view.findViewById(R.id.alarm_light_on);
        valueText = view.findViewById(R.id.alarm_light_value);
        minusButton = view.findViewById(R.id.alarm_light_minus);
        plusButton = view.findViewById(R.id.alarm_light_plus);
        onCheck.setOnClickListener(this);
        if (minusButton != null && plusButton != null) {
            minusButton.setOnClickListener(this);
            plusButton.setOnClickListener(this);
        }
    }

    void registerReceiver() {
        unregisterReceiver();
        LocalBroadcastManager.getInstance(itemView.getContext()).registerReceiver(receiver,
                new IntentFilter("com.renrilin.advantage.lightDataUpdate"));
        show();
    }

    void unregisterReceiver() {
        LocalBroadcastManager.getInstance(itemView.getContext()).unregisterReceiver(receiver);
    }

    @Override
    public void bind(int position) {
        this.position = position;
        show();
    }

    private LightData light() {
        if (position < 0) {
            return null;
        }
        return AppState.getInstance().stores.lightStore.getLightAtPositionForAlarmEdit(position);
    }

    private void show() {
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
            if (id == R.id.alarm_light_on) {
                light.state = onCheck.isChecked() ? LightPowerState.on : LightPowerState.off;
            } else {
                Integer current = light.value;
                int value = current == null ? 100 : current;
                value += id == R.id.alarm_light_plus ? DIM_STEP : -DIM_STEP;
                light.value = Math.max(DIM_STEP, Math.min(100, value));
                light.state = LightPowerState.on;
            }
        }
        show();
    }
}
