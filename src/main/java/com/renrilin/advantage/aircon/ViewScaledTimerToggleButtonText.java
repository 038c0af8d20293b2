/*
 * Uses the same uniform auto-size setup as the start button, done once in the constructor. Text
 * that callers write later is scaled to fit the view without further calls.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.core.widget.TextViewCompat;

/**
 * MyTimer toggle button on the zones screen's power row; AirconUtils writes the timer state on it. Its text is scaled to fit the view.
 */
public class ViewScaledTimerToggleButtonText extends Button {

    public ViewScaledTimerToggleButtonText(Context context) {
        this(context, null);
    }

    public ViewScaledTimerToggleButtonText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }
}
