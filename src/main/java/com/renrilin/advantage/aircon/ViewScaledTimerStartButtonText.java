/*
 * A Button given uniform auto-size text in its constructor, so its text shrinks or grows within
 * the default size range to fit the view's bounds.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.core.widget.TextViewCompat;

/**
 * MyTimer start button on the zones screen's power row. Its text is scaled to fit the view.
 */
public class ViewScaledTimerStartButtonText extends Button {

    public ViewScaledTimerStartButtonText(Context context) {
        this(context, null);
    }

    public ViewScaledTimerStartButtonText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }
}
