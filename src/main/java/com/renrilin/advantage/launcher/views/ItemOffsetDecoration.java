/*
 * Spaces the items of a RecyclerView. The dimension is converted to pixels once, at construction,
 * and used as the left, top, right and bottom offset, so two neighbouring items end up twice that
 * offset apart.
 */
package com.renrilin.advantage.launcher.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the same offset, read from a dimension resource, on every side of each item.
 */
public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private final int itemOffset;

    public ItemOffsetDecoration(Context context, int itemOffsetId) {
        itemOffset = context.getResources().getDimensionPixelSize(itemOffsetId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // set replaces whatever the super call put into outRect.
        outRect.set(itemOffset, itemOffset, itemOffset, itemOffset);
    }
}
