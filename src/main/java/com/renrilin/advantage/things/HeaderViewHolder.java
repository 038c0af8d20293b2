/*
 * Holder for a group row of ThingsAdapter; bind copies the group's name into the header layout's
 * text.
 */
package com.renrilin.advantage.things;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.vams.R;

/**
 * A group's name as a full-width row of the things list. It cannot be dragged.
 */
class HeaderViewHolder extends RecyclerView.ViewHolder {

    private final TextView nameText;

    HeaderViewHolder(View view) {
        super(view);
        nameText = view.findViewById(R.id.thing_group_name);
    }

    /**
     * Called with the group item at the header's position. A null name shows as empty text.
     */
    void bind(SceneItem group) {
        nameText.setText(group.name);
    }
}
