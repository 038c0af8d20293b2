/*
 * Draws one monitor row and routes its clicks. bind fills the views from a MonitorData, or from
 * null for the new-monitor slot, and records which one it drew in emptySlot so onClick can choose
 * the listener method. Because rows are recycled, bind sets the visibility and alpha of every view
 * on both paths.
 */
package com.renrilin.advantage.monitor;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.model.MonitorData;
import com.renrilin.advantage.vams.R;

import java.util.Locale;

/**
 * One row of the monitors list: name, active time and days, and an edit button. A row without a
 * monitor is the slot that starts a new one.
 */
class MonitorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Indexed by day % 7, so index 0 is Sunday.
     */
    private static final String[] DAY_NAMES = {"Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"};

    /**
     * Clicks on a row are passed on with the row's adapter position.
     */
    interface MonitorListener {
        void onItemClick(int position);

        void openEditor(int position);
    }

    private final MonitorListener listener;
    private final TextView nameText;
    private final TextView timeText;
    private final TextView daysText;
    private final Button editButton;
    /**
     * Set on every bind; a click on the new-monitor slot always opens the editor.
     */
    private boolean emptySlot = true;

    MonitorViewHolder(View view, MonitorListener listener) {
        super(view);
        this.listener = listener;
        nameText = view.findViewById(R.id.monitor_item_name);
        timeText = view.findViewById(R.id.monitor_item_time);
        daysText = view.findViewById(R.id.monitor_item_days);
        editButton = view.findViewById(R.id.monitor_item_edit);
        view.setOnClickListener(this);
        editButton.setOnClickListener(this);
    }

    /**
     * Shows the monitor, or the new-monitor slot when monitor is null.
     */
    void bind(MonitorData monitor) {
        emptySlot = monitor == null;
        if (emptySlot) {
            nameText.setText(R.string.monitor_item_new);
            timeText.setVisibility(View.GONE);
            daysText.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            itemView.setAlpha(1f);
            return;
        }
        nameText.setText(monitor.name);
        Integer start = monitor.startTime;
        Integer end = monitor.endTime;
        // The range shows only when both times are present; if either is missing, the line is
        // hidden.
        if (start != null && end != null) {
            timeText.setText(formatTime(start) + " - " + formatTime(end));
            timeText.setVisibility(View.VISIBLE);
        } else {
            timeText.setVisibility(View.GONE);
        }
        Integer days = monitor.activeDays;
        StringBuilder dayList = new StringBuilder();
        if (days != null) {
            // Bit 0 is Sunday and bits 1 to 6 are Monday to Saturday, as in the scene rows.
            for (int day = 1; day <= 7; day++) {
                if ((days & (1 << (day % 7))) != 0) {
                    if (dayList.length() > 0) {
                        dayList.append(' ');
                    }
                    dayList.append(DAY_NAMES[day % 7]);
                }
            }
        }
        daysText.setText(dayList.toString());
        daysText.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.VISIBLE);
        Boolean enabled = monitor.monitorEnabled;
        // A missing monitorEnabled counts as enabled; only an explicit false dims the row to half
        // opacity.
        itemView.setAlpha(enabled == null || enabled ? 1f : 0.5f);
    }

    /**
     * Turns minutes since midnight into hours and minutes, so 570 gives "09:30"; Locale.US keeps
     * the digits Western.
     */
    private static String formatTime(int minutes) {
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    @Override
    public void onClick(View view) {
        int position = getAdapterPosition();
        // A click on the slot or on the edit button opens the editor; a click anywhere else on a
        // monitor row goes to onItemClick.
        if (emptySlot || view.getId() == R.id.monitor_item_edit) {
            listener.openEditor(position);
        } else {
            listener.onItemClick(position);
        }
    }
}
