/*
 * A TextView subclass with the constructor for code and the constructor used by layout inflation;
 * it adds no behaviour of its own.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view for an aircon's name (the scene editor's aircon row) and for the aircon screen's
 * MyTimer toggle, which AirconUtils writes the timer state on.
 */
public class AirconGroupNameView extends TextView {

    public AirconGroupNameView(Context context) {
        super(context);
    }

    public AirconGroupNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
