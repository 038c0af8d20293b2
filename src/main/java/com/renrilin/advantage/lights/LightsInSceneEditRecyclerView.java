/*
 * A RecyclerView subtype with no behavior of its own; both constructors pass straight through, and
 * the attribute one is used when it is inflated from a layout.
 */
package com.renrilin.advantage.lights;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The scene editor's item list.
 */
public class LightsInSceneEditRecyclerView extends RecyclerView {

    public LightsInSceneEditRecyclerView(Context context) {
        super(context);
    }

    public LightsInSceneEditRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
