package com.renrilin.advantage.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.model.LightData;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.lang.ref.WeakReference;

/**
 * A group's name as a full-width header row of the alarm edit grid.
 */
class LightGroupHeaderViewHolder extends BaseViewHolder {

    private final TextView nameText;
    private final GroupUpdateReceiver receiver = new GroupUpdateReceiver(this);
    private int position = -1;

    private static class GroupUpdateReceiver extends BroadcastReceiver {
        private final WeakReference<LightGroupHeaderViewHolder> holder;

        GroupUpdateReceiver(LightGroupHeaderViewHolder holder) {
            this.holder = new WeakReference<>(holder);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LightGroupHeaderViewHolder myHolder = holder.get();
            if (myHolder != null) {
                myHolder.show();
            }
        }
    }

    LightGroupHeaderViewHolder(View view, int viewType) {
        super(view);
        nameText = view.findViewById(R.id.alarm_group_name);
    }

    void registerReceiver() {
        unregisterReceiver();
        LocalBroadcastManager.getInstance(itemView.getContext()).registerReceiver(receiver,
                new IntentFilter("com.renrilin.advantage.lightGroupUpdate"));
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

    private void show() {
        if (position < 0) {
            return;
        }
        synchronized (AppState.class) {
            LightData group = AppState.getInstance().stores.lightStore.getLightAtPositionForAlarmEdit(position);
            if (group != null) {
                nameText.setText(group.name);
            }
        }
    }
}
