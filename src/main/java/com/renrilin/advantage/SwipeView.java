/*
 * Watches every touch that passes through the container, both before the children see it and when
 * no child takes it. The first move that is long and flat enough starts one page change per
 * gesture, through the registered listener. A static flag set by list-item moves stops page swipes
 * in every instance at once.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A container that turns a horizontal swipe across it into a page change: a swipe to the left
 * asks for the next page, a swipe to the right for the previous one. Taps and vertical moves go
 * on to the views inside. Page swipes pause app-wide while a list item is being moved.
 */
public class SwipeView extends FrameLayout {

    public interface IPageChangeListener {
        void onNextPage();

        void onPreviousPage();
    }

    /** A swipe must cover this distance horizontally, at least twice its vertical distance. */
    private static final float MIN_SWIPE_DP = 80;

    /** Set while a list item is being moved (ThingDragCallback), cleared when it is dropped. */
    private static volatile boolean itemMoving = false;

    private IPageChangeListener pageChangeListener;
    private final float minSwipePx;
    private float downX;
    private float downY;
    private boolean swiped;

    public SwipeView(Context context) {
        this(context, null);
    }

    public SwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The threshold is turned into pixels once, by screen density: at density 2.0 a swipe
        // needs 160 px.
        minSwipePx = MIN_SWIPE_DP * context.getResources().getDisplayMetrics().density;
    }

    /** True while a list item's move has the swipe (page swipes wait), false once it is dropped. */
    public static void setSwipeEnabled(boolean enabled) {
        itemMoving = enabled;
    }

    public void setPageChangeListener(IPageChangeListener listener) {
        pageChangeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true here takes the rest of the gesture from the child views. Android then
        // sends them a cancel, so a swipe never ends as a tap on a child.
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        // Always claiming the event keeps the move events coming after a down that no child
        // consumed; otherwise the swipe could not be seen.
        return true;
    }

    /** Follows a gesture; returns true once it has become a swipe. */
    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiped = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                // Once a swipe has fired, later moves of the same gesture are only consumed, so
                // one gesture turns at most one page.
                if (swiped) {
                    return true;
                }
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // No listener, or an item being moved, means no swipe at all. Example at 160 px:
                // dx = -170 and dy = 60 pass, because 170 ≥ 160 and 170 > 120, and ask for the
                // next page; dx = 170 and dy = 90 fail the flatness test, because 170 < 180.
                if (!itemMoving && pageChangeListener != null
                        && Math.abs(dx) >= minSwipePx && Math.abs(dx) > 2 * Math.abs(dy)) {
                    swiped = true;
                    if (dx < 0) {
                        pageChangeListener.onNextPage();
                    } else {
                        pageChangeListener.onPreviousPage();
                    }
                    return true;
                }
                return false;
            default:
                // Up, cancel and other actions stay intercepted only if this gesture already
                // became a swipe.
                return swiped;
        }
    }
}
