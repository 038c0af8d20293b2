/*
 * Adapts a list of lights for a grid in the alarm editor, where group headers fill a whole row and
 * each light takes one cell. The item count comes from the list given to the constructor, while
 * view types are read from the shared light store under the AppState class lock. Once
 * registerLightListener has been called, the store reports moves, changes, inserts and removals,
 * and each report becomes a RecyclerView notification. When RecyclerView refuses a notification
 * with IllegalStateException, postponeDataUpdate posts a full refresh to the main activity's
 * handler. Holders register their receivers when attached to the window and unregister them when
 * detached.
 */
package com.renrilin.advantage.lights;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.model.LightData;
import com.renrilin.advantage.model.LightStore;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.util.ArrayList;

/**
 * Control custom layouts on recycler view.
 */
class LightAlarmEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements LightStore.LightChangeListener {
    private static final String TAG = LightAlarmEditAdapter.class.getSimpleName();
    private ArrayList<LightData> items;
    private GridLayoutManager layoutManager;

    LightAlarmEditAdapter(GridLayoutManager lm, ArrayList<LightData> items) {
        // The lookup asks this adapter for each position's type, so it relies on the light store
        // answering getItemViewType. With a span count of 3, a header fills all 3 columns and
        // lights sit three to a row.
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Group headers span the full row
                if (LightAlarmEditAdapter.this.getItemViewType(position) == 1) {
                    return lm.getSpanCount();
                }
                return 1;
            }
        });
        this.items = items;
        this.layoutManager = lm;
    }

    /**
     * If an update happens before views are ready to display,
     * then woe betide it as this is an interrupt from somewhere else.
     * So we make sure it runs on main thread to play nice.
     */
    private void postponeDataUpdate() {
        // RecyclerView throws IllegalStateException when notified while it computes a layout or
        // scrolls. Posting notifyDataSetChanged moves the refresh to a later turn of the main
        // thread's queue and redraws every item instead of only the one change. If there is no
        // ActivityMain instance, the update is dropped.
        Log.d(TAG, "Postponing data ");
        final ActivityMain main = ActivityMain.getInstance();
        if (main != null) {
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    LightAlarmEditAdapter.this.notifyDataSetChanged();
                }
            };
            main.handler.post(myRunnable);
        }
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 gets the group header layout and holder. Type 3 and every other type get a
        // LightViewHolder, differing only in the layout that is inflated.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_light_group_header_in_alarm_edit, parent, false);
            return new LightGroupHeaderViewHolder(view, viewType);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_light_relay_in_alarm_edit, parent, false);
            return new LightViewHolder(view, viewType);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_light_in_alarm_edit, parent, false);
            return new LightViewHolder(view, viewType);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Pairs with onViewAttachedToWindow(RecyclerView.ViewHolder), which registers the same receivers. Other holder types
        // are ignored.
        if (holder instanceof LightViewHolder) {
            ((LightViewHolder) holder).unregisterReceiver();
        } else if (holder instanceof LightGroupHeaderViewHolder) {
            ((LightGroupHeaderViewHolder) holder).unregisterReceiver();
        }
    }

    void registerLightListener() {
        // Every store access in this adapter and in the dim offset adapter holds the AppState
        // class lock.
        synchronized (AppState.class) {
            AppState.getInstance().stores.lightStore.setOnLightChangeListener(this);
        }
    }

    void unregisterLightListener() {
        synchronized (AppState.class) {
            // Hands the store null in place of this adapter, so its change callbacks no longer
            // arrive here.
            AppState.getInstance().stores.lightStore.setOnLightChangeListener(null);
        }
    }

    /**
     * Called by the light store when a light is moved,
     * this updates the view holders immediately.
     *
     * @param name     Name of the light being moved.
     * @param fromIdx      Position where light is being moved from.
     * @param toPos        Position where light is being moved to.
     */
    @Override
    public void onLightMoved(String name, int fromIdx, int toPos) {
        // An equal source and target would be a no-op move, so it is neither logged nor notified.
        if (fromIdx != toPos) {
            Log.d(TAG, "Moving " + name + " from " + fromIdx + " to " + toPos);
            try {
                notifyItemMoved(fromIdx, toPos);
            } catch (IllegalStateException ex) {
                postponeDataUpdate();
            }
        }
    }

    @Override
    public void onLightUpdated(int idx) {
        try {
            // idx is passed straight through as the adapter position, so the store's indices must
            // match this adapter's positions.
            notifyItemChanged(idx);
        } catch (IllegalStateException ex) {
            postponeDataUpdate();
        }
    }

    @Override
    public void onLightsAdded(String name, int position, int numberAdded) {
        if (numberAdded == 0) {
            return;
        }
        Log.d(TAG, "Adding " + name + " to position " + position + " number added " + numberAdded);
        try {
            notifyItemRangeInserted(position, numberAdded);
        } catch (IllegalStateException ex) {
            postponeDataUpdate();
        }
    }

    @Override
    public void onLightsRemoved(String name, int fromPosition, int numberRemoved) {
        if (numberRemoved == 0) {
            return;
        }
        Log.d(TAG, "Removing " + name + " from position " + fromPosition + " number removed " + numberRemoved);
        // Removes positions fromPosition through fromPosition + numberRemoved - 1; for example, 5
        // and 2 remove positions 5 and 6.
        notifyItemRangeRemoved(fromPosition, numberRemoved);
    }

    @Override
    public void requestScrollToPosition(int position) {
        // requestLayout follows so that the layout manager lays out again around the new position.
        layoutManager.scrollToPosition(position);
        layoutManager.requestLayout();
    }

    @Override
    public int getItemCount() {
        // The count comes from this adapter's list, while getItemViewType(int) reads types from the light store,
        // so both must describe the same positions.
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LightViewHolder) {
            ((LightViewHolder) holder).bind(position);
        } else if (holder instanceof LightGroupHeaderViewHolder) {
            ((LightGroupHeaderViewHolder) holder).bind(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The light's type field is used directly as the view type, so its values must match the
        // ones onCreateViewHolder and the span lookup test for.
        int lightType;
        synchronized (AppState.class) {
            LightData light = AppState.getInstance().stores.lightStore.getLightAtPositionForAlarmEdit(position);
            lightType = light.type;
        }
        return lightType;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Each attach registers the holder's receivers again, pairing with the unregister in
        // onViewDetachedFromWindow.
        if (holder instanceof LightViewHolder) {
            ((LightViewHolder) holder).registerReceiver();
        } else if (holder instanceof LightGroupHeaderViewHolder) {
            ((LightGroupHeaderViewHolder) holder).registerReceiver();
        }
    }
}
