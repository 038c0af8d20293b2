/*
 * Lets the user reorder thing rows in a RecyclerView by long-press drag, while header and footer
 * rows stay fixed. During a drag, onMove records the dragged item's name as the item being moved
 * in the shared thing store, passes the target's adapter position to the ItemMoveListener, and
 * turns swipe on in SwipeView. clearView undoes all three: it clears the name, turns swipe off and
 * restores the view's scale and elevation. isDragging is shared by onChildDraw and clearView, so
 * the lift effect is applied once per drag.
 */
package com.renrilin.advantage.things;

import android.graphics.Canvas;
import android.util.Log;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.SwipeView;
import com.renrilin.advantage.update.AppState;

class ThingDragCallback extends androidx.recyclerview.widget.ItemTouchHelper.Callback {

    private static final String TAG = ThingDragCallback.class.getSimpleName();
    /**
     * True from the first active drag frame until clearView; one flag is enough because
     * ItemTouchHelper drags one item at a time.
     */
    private boolean isDragging = false;

    /**
     * Called on each onMove step with the dragged holder and the target row's adapter position.
     */
    interface ItemMoveListener {
        void moveItem(ThingViewHolder holder, int toPos);
    }

    private final ItemMoveListener moveListener;

    ThingDragCallback( ItemMoveListener moveListener) {
        super();
        this.moveListener = moveListener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only logs the state change; the drag work is done in onMove, clearView and onChildDraw.
        super.onSelectedChanged(viewHolder, actionState);
        if (viewHolder instanceof ThingViewHolder) {
            switch (actionState) {
                case ItemTouchHelper.ACTION_STATE_IDLE:
                    Log.d( TAG, "onSelectedChanged " + ((ThingViewHolder)viewHolder).name + " idle" );
                    break;
                case ItemTouchHelper.ACTION_STATE_DRAG:
                    Log.d( TAG, "onSelectedChanged " + ((ThingViewHolder)viewHolder).name + " drag" );
                    break;
                default:
                    Log.d( TAG, "onSelectedChanged " + ((ThingViewHolder)viewHolder).name + " " + actionState );
                    break;
            }
        }
    }

    @Override
    public boolean onMove( RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        if (viewHolder instanceof ThingViewHolder) {
            ThingViewHolder holder = (ThingViewHolder) viewHolder;
            // The thing store is shared app state, so it is touched only under the AppState class
            // lock.
            synchronized (AppState.class) {
                final AppState appState = AppState.getInstance();
                appState.stores.thingStore.itemBeingMoved( viewHolder.itemView.getContext(), true, holder.name);
            }
            moveListener.moveItem(holder, target.getAdapterPosition());
            // Swipe is enabled while a move is in progress and disabled again in clearView(RecyclerView,
            // ViewHolder).
            SwipeView.setSwipeEnabled(true);
        }
        // Returned for every holder type; ItemTouchHelper treats true as the move to the target's
        // position having been accepted.
        return true;
    }

    @Override
    public void onSwiped( RecyclerView.ViewHolder viewHolder, int direction) {
        // not used
    }

    /**
     * The drag flags value 15 is UP 1 + DOWN 2 + LEFT 4 + RIGHT 8 from ItemTouchHelper. Header and
     * footer rows get 0, so they can never be picked up.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if(viewHolder instanceof HeaderViewHolder || viewHolder instanceof FooterViewHolder) {
            return 0;
        }
        // drag in all four directions, no swipe
        return makeMovementFlags(15, 0);
    }

    @Override
    public void clearView( RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        synchronized (AppState.class) {
            final AppState appState = AppState.getInstance();
            // An empty name clears the item-being-moved marker that onMove set.
            appState.stores.thingStore.itemBeingMoved( viewHolder.itemView.getContext(), true, "");
        }
        SwipeView.setSwipeEnabled(false);

        // Reverts the 1.05 scale and 10 elevation from onChildDraw, so a recycled view does not
        // keep the lifted look.
        ViewCompat.setScaleX(viewHolder.itemView, 1.0f);
        ViewCompat.setScaleY(viewHolder.itemView, 1.0f);
        ViewCompat.setElevation(viewHolder.itemView, 0.0f);
        isDragging = false;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // Applied only on the first active frame. isDragging stays true until clearView(RecyclerView, ViewHolder)
        // resets it.
        if (isCurrentlyActive && isDragging == false) {
            ViewCompat.setScaleX(viewHolder.itemView, 1.05f);
            ViewCompat.setScaleY(viewHolder.itemView, 1.05f);
            ViewCompat.setElevation(viewHolder.itemView, 10.0f);
            isDragging = true;
        }
    }

}
