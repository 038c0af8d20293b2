/*
 * Holder for one thing row. bind keeps the item's id and name, labels the buttons by button type
 * and highlights the one that matches the value. A tap looks the thing up again by id in the thing
 * store and sends the new value through CommandSender, both locally and to the hub. The row shows
 * the tapped value at once, without waiting for the reload that thingDataUpdate triggers.
 */
package com.renrilin.advantage.things;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.model.DataThing;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.model.Thing;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * One thing of the things list: its name and two buttons that send it to 0 (down, off, close)
 * or 100 (up, on, open). The button for the thing's current value is drawn highlighted.
 */
class ThingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Id of the bound item. onClick looks the thing up by it, so a row rebound to another thing
     * acts on the new one.
     */
    String id;
    String name;

    private final TextView nameText;
    private final Button lowButton;
    private final Button highButton;

    ThingViewHolder(View view) {
        super(view);
        nameText = view.findViewById(R.id.thing_item_name);
        lowButton = view.findViewById(R.id.thing_item_button_low);
        highButton = view.findViewById(R.id.thing_item_button_high);
        lowButton.setOnClickListener(this);
        highButton.setOnClickListener(this);
    }

    void bind(SceneItem item) {
        id = item.id;
        name = item.name;
        nameText.setText(item.name);
        // a garage door reads Down / Up, as on the summary's garage row
        if ("upDown".equals(item.buttonType) || item.type != null && item.type == DataThing.TYPE_GARAGE_DOOR) {
            lowButton.setText(R.string.thing_button_down);
            highButton.setText(R.string.thing_button_up);
        } else if ("openClose".equals(item.buttonType)) {
            lowButton.setText(R.string.thing_button_close);
            highButton.setText(R.string.thing_button_open);
        } else {
            lowButton.setText(R.string.thing_button_off);
            highButton.setText(R.string.thing_button_on);
        }
        showValue(item.value);
    }

    private void showValue(Integer value) {
        // Only exactly 0 or 100 highlights a button. A value in between, such as 50, or null
        // leaves both plain.
        lowButton.setSelected(value != null && value == 0);
        highButton.setSelected(value != null && value == 100);
    }

    @Override
    public void onClick(View view) {
        // Every view other than the high button counts as the low one.
        int value = view.getId() == R.id.thing_item_button_high ? 100 : 0;
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            Thing thing = appState.stores.thingStore.getItem(id);
            // A thing gone from the store since bind leaves the row unchanged.
            if (thing == null) {
                return;
            }
            // setLocally and send are both true, so the stored value changes now and the command
            // also goes to the hub.
            CommandSender.getInstance().sendThingValue(view.getContext(), appState, thing, value, true, true);
        }
        showValue(value);
    }
}
