/*
 * Shows one item of the dim offset setup list and handles its selection. The item is looked up by
 * position in the dim offset setting store every time the row is shown, so bind only records the
 * position and the listener. A local broadcast receiver, registered through the adapter, redraws
 * the name when light or thing data changes. A tap moves the adapter's selectedPosition to this
 * row, redraws the old and new rows so their check marks follow, then reports the item to the
 * listener.
 */
package com.renrilin.advantage.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.lang.ref.WeakReference;

/**
 * One dimmer (a light or a thing) of the dim offset setup grid. A tap selects it: the adapter
 * marks this row as the selected one and the listener is told which item was picked.
 */
class DimOffsetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView nameText;
    private final CheckBox checkMark;
    private final LightDimOffsetAdapter adapter;
    /**
     * One receiver per holder, created once; every register and unregister call reuses it.
     */
    private final ItemUpdateReceiver receiver = new ItemUpdateReceiver(this);
    private LightDimOffsetAdapter.DimOffsetSelectListener listener;
    /**
     * Stays -1 until bind is called; item() returns null then, so show and onClick do nothing.
     */
    private int position = -1;

    /**
     * Static and holding only a weak reference, so a receiver that is still registered doesn't
     * keep the holder or its views from being collected; once the holder is gone, broadcasts are
     * ignored.
     */
    private static class ItemUpdateReceiver extends BroadcastReceiver {
        private final WeakReference<DimOffsetViewHolder> holder;

        ItemUpdateReceiver(DimOffsetViewHolder holder) {
            this.holder = new WeakReference<>(holder);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DimOffsetViewHolder myHolder = holder.get();
            if (myHolder != null) {
                myHolder.show();
            }
        }
    }

    DimOffsetViewHolder(View view, int viewType, LightDimOffsetAdapter adapter) {
        super(view);
        this.adapter = adapter;
        nameText = view.findViewById(R.id.dim_offset_name);
        checkMark = view.findViewById(R.id.dim_offset_check);
        // The mark follows the adapter's selection only; taps go to the row.
        checkMark.setClickable(false);
        view.setOnClickListener(this);
    }

    void registerReceiver() {
        // Unregistering first keeps the receiver from being registered twice when this is called
        // again.
        unregisterReceiver();
        IntentFilter filter = new IntentFilter("com.renrilin.advantage.lightDataUpdate");
        filter.addAction("com.renrilin.advantage.thingDataUpdate");
        LocalBroadcastManager.getInstance(itemView.getContext()).registerReceiver(receiver, filter);
        // Redraws at once to pick up changes sent while the receiver was not registered.
        show();
    }

    void unregisterReceiver() {
        LocalBroadcastManager.getInstance(itemView.getContext()).unregisterReceiver(receiver);
    }

    void bind(int position, LightDimOffsetAdapter.DimOffsetSelectListener listener) {
        this.position = position;
        this.listener = listener;
        show();
    }

    void setChecked(boolean checked) {
        checkMark.setChecked(checked);
    }

    private SceneItem item() {
        if (position < 0) {
            return null;
        }
        return AppState.getInstance().stores.dimOffsetSettingStore.getItemAtPositionForDimOffsetSetup(position);
    }

    private void show() {
        synchronized (AppState.class) {
            SceneItem item = item();
            if (item != null) {
                nameText.setText(item.name);
            }
        }
    }

    @Override
    public void onClick(View view) {
        SceneItem item;
        synchronized (AppState.class) {
            // Only the lookup is locked; the adapter notifications and the listener run after the
            // lock is released.
            item = item();
        }
        if (item == null) {
            return;
        }
        int previous = adapter.selectedPosition;
        adapter.selectedPosition = position;
        // Redraws the previously selected row to clear its mark; a value below 0 means nothing was
        // selected. Tapping the selected row again notifies that same row twice.
        if (previous >= 0) {
            adapter.notifyItemChanged(previous);
        }
        adapter.notifyItemChanged(position);
        if (listener != null) {
            listener.onItemSelected(item);
        }
    }
}
