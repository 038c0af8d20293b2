/*
 * Keeps the monitors list in step with the monitor store. resume makes this adapter the store's
 * change listener and redraws, and every change callback posts one shared redraw to the main
 * thread. pause removes the listener and drops any redraw still queued. List positions map
 * straight to store positions, and the one past the last real monitor is the new-monitor row.
 */
package com.renrilin.advantage.monitor;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.model.MonitorData;
import com.renrilin.advantage.model.MonitorStore;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * The monitors list: every monitor of the monitor store, then one slot for a new monitor. While
 * resumed it is the store's change listener and redraws on each change.
 */
class MonitorAdapter extends RecyclerView.Adapter<MonitorViewHolder> implements MonitorStore.MonitorChangeListener {

    private final MonitorViewHolder.MonitorListener listener;
    /**
     * Bound to the main looper, so redraws run on the UI thread whichever thread reports the
     * change.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable, so removeCallbacks in pause cancels every queued redraw at once.
     */
    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    MonitorAdapter(MonitorViewHolder.MonitorListener listener) {
        this.listener = listener;
    }

    void resume() {
        synchronized (AppState.class) {
            AppState.getInstance().stores.monitorStore.setOnMonitorChangeListener(this);
        }
        // Redraws to catch any change made while no listener was set.
        notifyDataSetChanged();
    }

    void pause() {
        synchronized (AppState.class) {
            AppState.getInstance().stores.monitorStore.setOnMonitorChangeListener(null);
        }
        // The listener is cleared first, so no new redraw can be queued after the pending ones are
        // removed.
        mainHandler.removeCallbacks(redraw);
    }

    @Override
    public MonitorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.monitor_list_item, parent, false);
        return new MonitorViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(MonitorViewHolder holder, int position) {
        MonitorData monitor;
        synchronized (AppState.class) {
            // Read under the same lock the store's other users take; the holder shows the
            // new-monitor slot when it is given null.
            monitor = AppState.getInstance().stores.monitorStore.getMonitorAtPosition(position);
        }
        holder.bind(monitor);
    }

    @Override
    public int getItemCount() {
        synchronized (AppState.class) {
            // The +1 is the new-monitor slot, so an empty store still shows one row.
            return AppState.getInstance().stores.monitorStore.numberOfRealMonitor() + 1;
        }
    }

    // The store may report from any thread; the list is redrawn on the main thread.

    @Override
    public void onMonitorAdded(String id, int position, int numberOfZonesEnabled) {
        // Every change redraws the whole list, and the id, position and zone counts are not used.
        mainHandler.post(redraw);
    }

    @Override
    public void onMonitorRemoved(String id, int position, int numberOfZonesEnabled) {
        mainHandler.post(redraw);
    }

    @Override
    public void onMonitorUpdated(String id, int numberOfZonesEnabled) {
        mainHandler.post(redraw);
    }
}
