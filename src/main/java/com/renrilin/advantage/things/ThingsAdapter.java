/*
 * Keeps its own copy of the thing store's item list, rebuilt without sensors by reload under the
 * AppState lock, and adds one footer position at the end. resume reloads and registers the weakly
 * held receiver for thing, thing-group and thing-count broadcasts. pause unregisters it and sends
 * any pending move at once. During a drag, moveItem reorders only the local copy and restarts a
 * timer. When the timer fires, sendMovedItemPosition works out the group and in-group position
 * from the rows above the item and sends setThingToGroupThing.
 */
package com.renrilin.advantage.things;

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

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.model.DataThing;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The things list: the thing store's things in order, each group as a full-width header followed
 * by its things, and a footer row. While resumed it redraws on thing updates. As the move
 * listener of ThingDragCallback it reorders a dragged thing and, once the drag settles, tells the
 * hub the thing's new group and position.
 */
public class ThingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ThingDragCallback.ItemMoveListener {

    private static final int VIEW_THING = 0;
    private static final int VIEW_HEADER = 1;
    private static final int VIEW_FOOTER = 2;
    /**
     * Wait after the last move before the hub is told; each further move within it starts the wait
     * again.
     */
    private static final long MOVE_SETTLE_MS = 500;

    /**
     * A local copy, so a drag reorders it without touching the store. A reload replaces the local
     * order with the store's order.
     */
    private final List<SceneItem> items = new ArrayList<>();
    private final UpdateReceiver receiver = new UpdateReceiver(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    /**
     * The last dragged item, held until its position is sent; null when nothing is waiting to go.
     */
    private SceneItem movedItem;

    private final Runnable sendMove = new Runnable() {
        @Override
        public void run() {
            sendMovedItemPosition();
        }
    };

    /**
     * Holds the adapter through a WeakReference, so the registration alone does not keep the
     * adapter alive. Once the adapter is collected, broadcasts are ignored.
     */
    private static class UpdateReceiver extends BroadcastReceiver {
        private final WeakReference<ThingsAdapter> adapter;

        UpdateReceiver(ThingsAdapter adapter) {
            this.adapter = new WeakReference<>(adapter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ThingsAdapter myAdapter = adapter.get();
            if (myAdapter != null) {
                myAdapter.reload();
            }
        }
    }

    public ThingsAdapter() {
    }

    public void resume() {
        // Reloads before registering, so the rows are current even if no broadcast ever arrives.
        reload();
        // The context only exists after attachment. A resume before that reloads but registers no
        // receiver.
        if (context != null) {
            IntentFilter filter = new IntentFilter("com.renrilin.advantage.thingDataUpdate");
            filter.addAction("com.renrilin.advantage.thingGroupUpdate");
            filter.addAction("com.renrilin.advantage.numberOfThingsUpdate");
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        }
    }

    public void pause() {
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
        // A waiting move is sent now instead of being lost with the cancelled timer.
        if (movedItem != null) {
            handler.removeCallbacks(sendMove);
            sendMovedItemPosition();
        }
    }

    private void reload() {
        items.clear();
        synchronized (AppState.class) {
            for (SceneItem item : AppState.getInstance().stores.thingStore.getItemList()) {
                // Sensors share the store's list but have nothing to set.
                if (item.itemType == null || item.itemType != SceneItem.ITEM_SENSOR) {
                    items.add(item);
                }
            }
        }
        // Full redraw, since the order, the groups and the count may all have changed.
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        context = recyclerView.getContext();
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // ThingsFragment sets a LinearLayoutManager, so this lookup is installed only when a grid
        // is used.
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) layoutManager;
            // Headers and the footer take a whole row.
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return getItemViewType(position) == VIEW_THING ? 1 : grid.getSpanCount();
                }
            });
        }
    }

    /**
     * Groups are told apart by type alone, whatever their itemType.
     */
    private static boolean isGroup(SceneItem item) {
        return item.type != null && item.type == DataThing.TYPE_GROUP;
    }

    @Override
    public int getItemViewType(int position) {
        // The single position just past the list is the footer.
        if (position >= items.size()) {
            return VIEW_FOOTER;
        }
        return isGroup(items.get(position)) ? VIEW_HEADER : VIEW_THING;
    }

    @Override
    public int getItemCount() {
        // Always one more than the list, so an empty store still shows the footer.
        return items.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.thing_list_group_header, parent, false));
        } else if (viewType == VIEW_FOOTER) {
            return new FooterViewHolder(inflater.inflate(R.layout.thing_list_footer, parent, false));
        }
        return new ThingViewHolder(inflater.inflate(R.layout.thing_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer holder has nothing to bind.
        if (holder instanceof ThingViewHolder) {
            ((ThingViewHolder) holder).bind(items.get(position));
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind(items.get(position));
        }
    }

    /**
     * Moves the dragged thing to toPos in the list. The hub is told once the thing has stayed
     * put for a moment, so a long drag sends one command.
     */
    @Override
    public void moveItem(ThingViewHolder holder, int toPos) {
        int fromPos = holder.getAdapterPosition();
        // Drags from or onto the footer, unknown positions (RecyclerView.NO_POSITION is -1) and
        // moves onto the same place are ignored.
        if (fromPos < 0 || fromPos >= items.size() || toPos < 0 || toPos >= items.size() || fromPos == toPos) {
            return;
        }
        // Removing and then inserting matches notifyItemMoved. Example: moving from 2 to 5 shifts
        // the items at 3 to 5 up by one and puts the dragged one at 5.
        movedItem = items.remove(fromPos);
        items.add(toPos, movedItem);
        notifyItemMoved(fromPos, toPos);
        handler.removeCallbacks(sendMove);
        handler.postDelayed(sendMove, MOVE_SETTLE_MS);
    }

    /**
     * The moved thing belongs to the nearest group header above it; its position is counted
     * from 0 within that group. A thing above every header has no group and is only moved here.
     */
    private void sendMovedItemPosition() {
        // The item is taken and cleared first, so a second run, for instance from both the timer
        // and pause, sends nothing.
        SceneItem item = movedItem;
        movedItem = null;
        int index = item == null ? -1 : items.indexOf(item);
        // Nothing is sent if a reload dropped the item or the adapter was never attached.
        if (index < 0 || context == null) {
            return;
        }
        // Counts the rows between the item and its header. Example: rows [Group A, t1, t2, moved]
        // give position 2 in Group A, and a header directly above gives 0.
        int positionInGroup = 0;
        for (int i = index - 1; i >= 0; i--) {
            SceneItem above = items.get(i);
            if (isGroup(above)) {
                AppUtils.sendCommand(context, "setThingToGroupThing",
                        "id=" + item.id + "&groupId=" + above.id + "&position=" + positionInGroup);
                return;
            }
            positionInGroup++;
        }
    }
}
