package com.renrilin.advantage.things;

import android.graphics.Canvas;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.SwipeView;
import com.renrilin.advantage.update.AppState;

/**
 * Drag handling for the things list: records which item is moving in the thing store and reports
 * each move to moveListener.
 */
class ThingDragCallback extends androidx.recyclerview.widget.f_2.f_3 {

    private static final String TAG = "l";
    private boolean isDragging = false;

    interface ItemMoveListener {
        void moveItem(ThingViewHolder holder, int toPos);
    }

    private final ItemMoveListener moveListener;

    ThingDragCallback( ItemMoveListener moveListener) {
        super();
        this.moveListener = moveListener;
    }

    @Override
    public boolean c() {
        return true;
    }

    @Override
    public void a(RecyclerView.d0 viewHolder, int actionState) {
        super.a(viewHolder, actionState);
        if (viewHolder instanceof ThingViewHolder) {
            switch (actionState) {
                case 0: // idle
                    Log.d( TAG, "onSelectedChanged " + ((ThingViewHolder)viewHolder).name + " idle" );
                    break;
                case 2: // drag
                    Log.d( TAG, "onSelectedChanged " + ((ThingViewHolder)viewHolder).name + " drag" );
                    break;
                default:
                    Log.d( TAG, "onSelectedChanged " + ((ThingViewHolder)viewHolder).name + " " + actionState );
                    break;
            }
        }
    }

    /**
     * Records the moving item's name under the lock before reporting the target position. Returns
     * true even for holders of other types.
     */
    @Override
    public boolean b( RecyclerView recyclerView, RecyclerView.d0 viewHolder, RecyclerView.d0 target) {
        if (viewHolder instanceof ThingViewHolder) {
            ThingViewHolder holder = (ThingViewHolder) viewHolder;
            synchronized (AppState.class) {
                final AppState appState = AppState.getInstance();
                appState.dataStore.thingStore.itemBeingMoved( viewHolder.f.getContext(), true, holder.name);
            }
            moveListener.moveItem(holder, target.f());
            // Swipe is enabled while a move is in progress and disabled again in a(RecyclerView,
            // d0).
            SwipeView.setSwipeEnabled(true);
        }
        return true;
    }

    @Override
    public void b( RecyclerView.d0 viewHolder, int direction) {
        // not used
    }

    @Override
    public int c(RecyclerView recyclerView, RecyclerView.d0 viewHolder) {
        // Header and footer rows return 0, so they can never be dragged.
        if(viewHolder instanceof HeaderViewHolder || viewHolder instanceof FooterViewHolder) {
            return 0;
        }
        // drag in all four directions, no swipe
        return d(15, 0);
    }

    @Override
    public void a( RecyclerView recyclerView, RecyclerView.d0 viewHolder) {
        super.a(recyclerView, viewHolder);
        // The moving item's name is cleared with an empty string once the drag ends.
        synchronized (AppState.class) {
            final AppState appState = AppState.getInstance();
            appState.dataStore.thingStore.itemBeingMoved( viewHolder.f.getContext(), true, "");
        }
        SwipeView.setSwipeEnabled(false);

        // Reverses the values applied when the drag became active: 1.05f, 1.05f and 10.0f return
        // to 1.0f, 1.0f and 0.0f.
        c.g.m.u.b(viewHolder.f, 1.0f);
        c.g.m.u.c(viewHolder.f, 1.0f);
        c.g.m.u.a(viewHolder.f, 0.0f);
        isDragging = false;
    }

    @Override
    public void a(Canvas c, RecyclerView recyclerView, RecyclerView.d0 viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.a(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // Applied only on the first active frame. isDragging stays true until a(RecyclerView, d0)
        // resets it.
        if (isCurrentlyActive && isDragging == false) {
            c.g.m.u.b(viewHolder.f, 1.05f);
            c.g.m.u.c(viewHolder.f, 1.05f);
            c.g.m.u.a(viewHolder.f, 10.0f);
            isDragging = true;
        }
    }

}
