/*
 * Displays the text given to it, auto-sized uniformly to its bounds. Both constructors end in the
 * two-argument one, so views built in code and views inflated from layouts scale alike.
 */
package com.renrilin.advantage.lights;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

/**
 * The sunset card's scene name. Its text is scaled to fit the view.
 */
public class ViewScaledSunsetSceneName extends TextView {

    public ViewScaledSunsetSceneName(Context context) {
        this(context, null);
    }

    public ViewScaledSunsetSceneName(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }
}
