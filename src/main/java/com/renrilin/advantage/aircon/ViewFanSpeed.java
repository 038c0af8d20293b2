/*
 * Builds its row of labels in code: setLabels replaces all children, and each label keeps its own
 * index for clicks. state, thumbVisible and selectedLabelColor reach the screen only through
 * showState. Every setter calls showState, so the look always follows the latest values. Clicks
 * are ignored while the view is disabled.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Fan speed selector: one label per speed in a row (0 low, 1 medium, 2 high, 3 auto). A tap on a
 * label selects it and tells the listener its position.
 */
public class ViewFanSpeed extends LinearLayout {

    public interface FanSpeedListener {
        void onFanSpeedChanged(int newPosition);
    }

    /** Number of labels currently shown. */
    public int labelCount = 0;

    /**
     * Index of the selected label. It is not checked against labelCount, and a value outside 0 to
     * labelCount - 1 leaves no label highlighted.
     */
    private int state = 0;
    private int selectedLabelColor = Color.WHITE;
    private boolean thumbVisible = true;
    private FanSpeedListener listener;

    public ViewFanSpeed(Context context) {
        this(context, null);
    }

    public ViewFanSpeed(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Starts with three labels, so a new view offers positions 0 to 2 until setLabels is
        // called again.
        setLabels(new String[]{"low", "medium", "high"});
    }

    public void setOnChangeListener(FanSpeedListener listener) {
        this.listener = listener;
    }

    public void setLabels(String[] labels) {
        removeAllViews();
        labelCount = labels.length;
        for (int i = 0; i < labels.length; i++) {
            TextView label = new TextView(getContext());
            label.setText(labels[i]);
            label.setGravity(Gravity.CENTER);
            label.setPadding(4, 8, 4, 8);
            final int position = i;
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The highlight changes before the listener is told, so the listener runs with
                    // the new selection already shown.
                    if (isEnabled()) {
                        setState(position);
                        if (listener != null) {
                            listener.onFanSpeedChanged(position);
                        }
                    }
                }
            });
            // Width 0 with weight 1 gives every label an equal share of the row.
            addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        showState();
    }

    public void setState(int state) {
        this.state = state;
        showState();
    }

    public void setSelectedLabelColor(int color) {
        this.selectedLabelColor = color;
        showState();
    }

    protected void setThumbShown(boolean visible) {
        this.thumbVisible = visible;
        showState();
    }

    private void showState() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView label = (TextView) getChildAt(i);
            // With the thumb hidden, no label counts as selected, so every label shows grey on a
            // transparent background.
            boolean selected = thumbVisible && i == state;
            label.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            label.setTextColor(selected ? Color.WHITE : Color.GRAY);
            label.setBackgroundColor(selected ? selectedLabelColor : Color.TRANSPARENT);
        }
    }
}
