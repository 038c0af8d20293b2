/*
 * The base of the alarm edit rows. bind records the position and calls show, and light looks up
 * lightStore's alarm-edit entry at that position. registerReceiver subscribes to the subclass's
 * action through LocalBroadcastManager, and every matching broadcast calls show again. The
 * receiver holds the holder only weakly.
 */
package com.renrilin.advantage.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.model.LightData;
import com.renrilin.advantage.update.AppState;

import java.lang.ref.WeakReference;

/**
 * The base of the alarm edit grid's rows: a row shows the light store's alarm-edit entry at the
 * position it is bound to, and shows it again each time its update broadcast arrives while the
 * adapter keeps the receiver registered.
 */
abstract class BaseAlarmEditViewHolder extends BaseViewHolder {

    private final String updateAction;
    /**
     * One receiver per holder, so each unregister removes exactly what the matching register
     * added.
     */
    private final UpdateReceiver receiver = new UpdateReceiver(this);
    /**
     * Stays -1 until bind is called, and light returns null while it is -1.
     */
    private int position = -1;

    private static class UpdateReceiver extends BroadcastReceiver {
        /**
         * Weak, so a registration that is never removed does not keep the holder and its views
         * alive; once the holder is collected, broadcasts are ignored.
         */
        private final WeakReference<BaseAlarmEditViewHolder> holder;

        UpdateReceiver(BaseAlarmEditViewHolder holder) {
            this.holder = new WeakReference<>(holder);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            BaseAlarmEditViewHolder myHolder = holder.get();
            if (myHolder != null) {
                myHolder.show();
            }
        }
    }

    BaseAlarmEditViewHolder(View view, String updateAction) {
        super(view);
        this.updateAction = updateAction;
    }

    void registerReceiver() {
        // Removing any earlier registration first means two calls in a row leave a single
        // registration, so show does not run twice per broadcast.
        unregisterReceiver();
        LocalBroadcastManager.getInstance(itemView.getContext()).registerReceiver(receiver,
                new IntentFilter(updateAction));
        // Broadcasts sent while the row was unregistered were missed, so the row is redrawn right
        // away.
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

    /** The alarm-edit entry at the bound position; null before the row is bound. */
    LightData light() {
        if (position < 0) {
            return null;
        }
        return AppState.getInstance().stores.lightStore.getLightAtPositionForAlarmEdit(position);
    }

    /** Shows the entry at the bound position. */
    abstract void show();
}
