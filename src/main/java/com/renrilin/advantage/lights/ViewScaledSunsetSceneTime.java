/*
 * Displays its text auto-sized uniformly within the compat library's default size limits. The
 * one-argument constructor passes a null AttributeSet to the two-argument one, which is where the
 * sizing is set.
 */
package com.renrilin.advantage.lights;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

/**
 * The sunset card's sunset time. Its text is scaled to fit the view.
 */
public class ViewScaledSunsetSceneTime extends TextView {

    public ViewScaledSunsetSceneTime(Context context) {
        this(context, null);
    }

    public ViewScaledSunsetSceneTime(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }
}
