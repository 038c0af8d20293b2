/*
 * A ScrollView that delays its scroll until the next layout pass by using a one-shot global layout
 * listener. Positions are therefore read after the caller's row changes have been measured.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.renrilin.advantage.vams.R;

/**
 * The zones list's scroll view; it can bring the fresh air row into view.
 */
public class ScrollViewZones extends ScrollView {

    public ScrollViewZones(Context context) {
        super(context);
    }

    public ScrollViewZones(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Scrolls once the rows are laid out, since the caller has just changed them. */
    public void scrollToFreshAir() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so it runs once, not on every later layout.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                View freshAir = findViewById(R.id.layoutFreshAir);
                if (freshAir == null) {
                    fullScroll(FOCUS_DOWN);
                    return;
                }
                // getTop is relative to the direct parent, so the offsets are summed up the parent
                // chain until this view is reached. The total is the row's position within the
                // scrolled content.
                int top = 0;
                View v = freshAir;
                while (v != null && v != ScrollViewZones.this) {
                    top += v.getTop();
                    ViewParent parent = v.getParent();
                    v = parent instanceof View ? (View) parent : null;
                }
                scrollTo(0, top);
            }
        });
        requestLayout();
    }
}
