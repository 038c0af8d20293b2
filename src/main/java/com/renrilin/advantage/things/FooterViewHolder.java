/*
 * Holder for the extra row that ThingsAdapter adds after its last item; it binds nothing.
 */
package com.renrilin.advantage.things;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The empty full-width row that ends the things list, so the last things can be scrolled clear of
 * the screen's bottom edge. It cannot be dragged.
 */
class FooterViewHolder extends RecyclerView.ViewHolder {

    FooterViewHolder(View view) {
        super(view);
    }
}
