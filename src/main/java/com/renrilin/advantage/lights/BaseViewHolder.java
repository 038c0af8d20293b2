/*
 * Gives the list rows a common base whose hooks do nothing by default: the adapter calls bind and
 * onRecycle, and a subclass overrides only the hooks it needs.
 */
package com.renrilin.advantage.lights;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the scene and light list rows: the adapter tells a row which position it now shows
 * with bind, and the row handles its own clicks.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /** Called by the adapter when the row is bound to a position. */
    public void bind(int position) {
    }

    /** Called by the adapter when the row is recycled. */
    public void onRecycle() {
    }

    /**
     * The constructor doesn't attach this listener, so a subclass that wants clicks must set
     * itself on its own views.
     */
    @Override
    public void onClick(View v) {
    }
}
