/*
 * Shows the store's scene items in a grid and redraws them whenever they may have changed. Every
 * read of the shared list happens under the AppState class lock. The constructor installs the span
 * lookup on the given GridLayoutManager. Attaching gives the adapter the context that the
 * broadcast receiver needs. resume and pause hook and unhook both the store's onRowsRefilled
 * callback and the systemDataUpdate receiver. The adapter only picks each row's layout and redraws
 * everything at once. The item holder finds its own SceneItem in the store by position.
 */
package com.renrilin.advantage.scenes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.lights.BaseViewHolder;
import com.renrilin.advantage.model.DataThing;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.model.SceneStore;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.util.ArrayList;

/**
 * The scene editor's list over the scene store's own item list: aircon rows and group headings
 * take the full width, lights, things and monitors one grid cell each. The store fills the list
 * in place and tells the adapter while it is resumed, and the adapter also redraws on every
 * system data update (the aircon rows show live aircon data).
 */
public class SceneItemsAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * Row kinds for getItemViewType; TYPE_ITEM is also the answer for a position outside the list.
     */
    private static final int TYPE_AIRCON = 1;
    private static final int TYPE_HEADER = 2;
    private static final int TYPE_ITEM = 3;

    /**
     * The caller's list, used as is, so each size and item read sees the store's latest fill.
     */
    private final ArrayList<SceneItem> items;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until the adapter is attached to a RecyclerView; while it is null, resume and pause
     * skip the broadcast receiver.
     */
    private Context context;
    /**
     * Makes a second resume a no-op, so the receiver is not registered twice and the store hook is
     * not reinstalled.
     */
    private boolean resumed = false;

    /** The store may refill inside a longer task: the redraw waits for the task to end. */
    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };
    /**
     * Installed as the store's onRowsRefilled hook. It only posts redraw, so the notify runs on
     * the main thread once the current task there has finished.
     */
    private final Runnable rowsRefilled = new Runnable() {
        @Override
        public void run() {
            handler.post(redraw);
        }
    };

    /**
     * LocalBroadcastManager delivers on the main thread, so calling refresh directly here is
     * allowed.
     */
    private final BroadcastReceiver systemDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            refresh();
        }
    };

    /**
     * Example with a span count of 4: an aircon row or heading gets all 4 cells, and a light or
     * thing gets 1.
     */
    public SceneItemsAdapter(final GridLayoutManager layoutManager, ArrayList<SceneItem> items) {
        this.items = items;
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return getItemViewType(position) == TYPE_ITEM ? 1 : layoutManager.getSpanCount();
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        context = recyclerView.getContext();
    }

    @Override
    public int getItemViewType(int position) {
        // A position outside the list, for instance during a refill that shrank it, gets a single
        // cell instead of an index error.
        synchronized (AppState.class) {
            if (position < 0 || position >= items.size()) {
                return TYPE_ITEM;
            }
            SceneItem item = items.get(position);
            // Null fields are read as 0 so that comparing them never unboxes a null.
            int itemType = item.itemType == null ? 0 : item.itemType;
            int type = item.type == null ? 0 : item.type;
            if (itemType == SceneItem.ITEM_AIRCON) {
                return TYPE_AIRCON;
            }
            // A heading is a light of type 1, a thing of DataThing.TYPE_GROUP or a monitor of type
            // 23. Every other light, thing or monitor is a single cell.
            if ((itemType == SceneItem.ITEM_LIGHT && type == 1) || (itemType == SceneItem.ITEM_THING && type == DataThing.TYPE_GROUP)
                    || (itemType == SceneItem.ITEM_MONITOR && type == 23)) {
                return TYPE_HEADER;
            }
            return TYPE_ITEM;
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_AIRCON) {
            View view = inflater.inflate(R.layout.item_scene_edit_aircon, parent, false);
            return new ViewHolderAirconInEditScene(view, 0);
        }
        // Headings and items share one holder class; the heading layout has no checkbox, and the
        // holder uses that to tell them apart.
        int layout = viewType == TYPE_HEADER ? R.layout.item_scene_edit_header : R.layout.item_scene_edit_item;
        return new ViewHolderItemInEditScene(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bind(position);
        // Aircon rows also refresh after binding, so they show the current aircon data on top of
        // the item.
        if (holder instanceof ViewHolderAirconInEditScene) {
            ((ViewHolderAirconInEditScene) holder).refresh();
        }
    }

    @Override
    public void onViewRecycled(BaseViewHolder holder) {
        holder.onRecycle();
    }

    @Override
    public int getItemCount() {
        synchronized (AppState.class) {
            return items.size();
        }
    }

    /** Redraws the whole list from the store's list. */
    public void refresh() {
        // Redraws every row because the store refills the whole list, not single items.
        notifyDataSetChanged();
    }

    /**
     * Registers for systemDataUpdate, makes rowsRefilled the store's hook (replacing any earlier
     * one) and redraws at once. The redraw picks up anything that changed while the adapter was
     * paused.
     */
    public void resume() {
        if (resumed) {
            return;
        }
        resumed = true;
        if (context != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(systemDataReceiver,
                    new IntentFilter("com.renrilin.advantage.systemDataUpdate"));
        }
        synchronized (AppState.class) {
            AppState.getInstance().stores.sceneStore.onRowsRefilled = rowsRefilled;
        }
        refresh();
    }

    /**
     * Undoes resume. The store hook is cleared only if it is still this adapter's, so an adapter
     * that took it over since keeps it. A redraw that is already posted is dropped.
     */
    public void pause() {
        resumed = false;
        synchronized (AppState.class) {
            SceneStore store = AppState.getInstance().stores.sceneStore;
            if (store.onRowsRefilled == rowsRefilled) {
                store.onRowsRefilled = null;
            }
        }
        handler.removeCallbacks(redraw);
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(systemDataReceiver);
        }
    }
}
