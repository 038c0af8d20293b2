/*
 * A clickable View whose job is to copy its pressed state onto another layout. The platform calls
 * drawableStateChanged whenever the pressed state changes, and applyLook copies that state to the
 * look layout. The setters also call applyLook, so a layout or drawables given later show the
 * current state at once.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A transparent touch area laid over a layout that looks like the button. While the area is
 * pressed the look layout is shown pressed: with the pressed drawable when drawables were given,
 * otherwise through its own pressed state.
 */
public class ViewUserTouchArea extends View {

    private LinearLayout buttonLookLayout;
    private int normalDrawable = 0;
    private int pressedDrawable = 0;

    public ViewUserTouchArea(Context context) {
        this(context, null);
    }

    public ViewUserTouchArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setButtonLookLayout(LinearLayout layout) {
        this.buttonLookLayout = layout;
        applyLook();
    }

    public void setButtonDrawables(int normalDrawableRes, int pressedDrawableRes) {
        this.normalDrawable = normalDrawableRes;
        this.pressedDrawable = pressedDrawableRes;
        applyLook();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        applyLook();
    }

    private void applyLook() {
        if (buttonLookLayout == null) {
            return;
        }
        // Both resource ids must be non-zero to use drawables; with only one, it falls back to
        // setPressed. Nothing happens until a look layout is set.
        if (normalDrawable != 0 && pressedDrawable != 0) {
            buttonLookLayout.setBackgroundResource(isPressed() ? pressedDrawable : normalDrawable);
        } else {
            buttonLookLayout.setPressed(isPressed());
        }
    }
}
