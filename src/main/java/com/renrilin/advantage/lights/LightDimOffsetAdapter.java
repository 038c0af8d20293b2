/*
 * Adapts scene items for a dim offset setup grid in which every item takes one cell and one
 * position may be marked as selected. The count comes from the list given to the constructor,
 * while view types are read from the dim offset setting store under the AppState class lock. The
 * adapter registers with the light store for change callbacks and turns them into RecyclerView
 * notifications. When RecyclerView throws IllegalStateException, it falls back to a posted full
 * refresh. Every holder is a DimOffsetViewHolder that receives this adapter and registers its
 * receiver while attached to the window.
 */
package com.renrilin.advantage.lights;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.model.LightStore;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.util.ArrayList;

/**
 * Adapter for the dim offset setup list.
 */
public class LightDimOffsetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements LightStore.LightChangeListener {
    private static final String TAG = LightDimOffsetAdapter.class.getSimpleName();
    private ArrayList<SceneItem> items;
    private GridLayoutManager layoutManager;
    private final DimOffsetSelectListener itemListener;

    /**
     * -1 marks no position as selected. onBindViewHolder compares each position against this
     * value, so after it changes, the affected positions must be bound again before the new
     * selection shows.
     */
    public int selectedPosition = -1;

    /**
     * Handed to each holder in onBindViewHolder together with the position.
     */
    public interface DimOffsetSelectListener {
        void onItemSelected(SceneItem dimOffset);
    }

    public LightDimOffsetAdapter(GridLayoutManager lm, ArrayList<SceneItem> items, DimOffsetSelectListener itemListener) {
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Each position takes one column, whatever its type.
                return 1;
            }
        });
        this.items = items;
        this.layoutManager = lm;
        this.itemListener = itemListener;
    }

    /**
     * If an update happens before views are ready to display,
     * then woe betide it as this is an interrupt from somewhere else.
     * So we make sure it runs on main thread to play nice.
     */
    private void postponeDataUpdate() {
        // Defers the refresh to the main thread's queue because RecyclerView throws
        // IllegalStateException when notified during layout or scrolling. Nothing is posted when
        // there is no ActivityMain instance.
        Log.d(TAG, "Postponing data ");
        final ActivityMain main = ActivityMain.getInstance();
        if (main != null) {
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    LightDimOffsetAdapter.this.notifyDataSetChanged();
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
        // Type 2 inflates the light layout and every other type inflates the thing layout. Both
        // use DimOffsetViewHolder, which also receives this adapter.
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_light_in_dim_offset_edit, parent, false);
            return new DimOffsetViewHolder(view, viewType, this);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_thing_in_dim_offset_edit, parent, false);
            return new DimOffsetViewHolder(view, viewType, this);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // The cast holds because onCreateViewHolder(ViewGroup, int) only creates DimOffsetViewHolder.
        ((DimOffsetViewHolder) holder).unregisterReceiver();
    }

    public void registerLightListener() {
        // Holds the AppState class lock like every other store access in these adapters.
        synchronized (AppState.class) {
            AppState.getInstance().stores.lightStore.setOnLightChangeListener(this);
        }
    }

    public void unregisterLightListener() {
        synchronized (AppState.class) {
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
        // A move onto the same position would change nothing, so it is skipped.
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
            // The inserted positions run from position to position + numberAdded - 1; for example,
            // 4 and 3 insert positions 4, 5 and 6.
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
        try {
            notifyItemRangeRemoved(fromPosition, numberRemoved);
        } catch (IllegalStateException ex) {
            postponeDataUpdate();
        }
    }

    @Override
    public void requestScrollToPosition(int position) {
        layoutManager.scrollToPosition(position);
        // requestLayout follows so that the grid is laid out again at the new position.
        layoutManager.requestLayout();
    }

    @Override
    public int getItemCount() {
        // The count comes from this adapter's list, while getItemViewType(int) reads types from
        // dimOffsetSettingStore, so both must describe the same positions.
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The selection is applied after bind, so it always comes from selectedPosition. With
        // selectedPosition 2, only the holder at position 2 is selected and checked, and a
        // recycled holder from a selected row is cleared when it is bound to any other position.
        DimOffsetViewHolder dimOffsetViewHolder = (DimOffsetViewHolder) holder;
        dimOffsetViewHolder.bind(position, itemListener);
        holder.itemView.setSelected(selectedPosition == position);
        dimOffsetViewHolder.setChecked(selectedPosition == position);
    }

    @Override
    public int getItemViewType(int position) {
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            // The item's type field becomes the view type, and onCreateViewHolder tells only the
            // value 2 apart from the rest.
            return appState.stores.dimOffsetSettingStore.getItemAtPositionForDimOffsetSetup(position).type;
        }
    }

    /**
     * Attach and detach register and unregister each holder's receiver in pairs.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        ((DimOffsetViewHolder) holder).registerReceiver();
    }

}
