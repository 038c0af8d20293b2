/*
 * A custom View that draws the bar itself and handles touches directly. setTemperature keeps
 * temperature within 16 to 32, and both the public setters and the touch handling go through it.
 * When visible, the plus and minus ends each take a sixth of the height at the top and bottom.
 * Drawing and touch both use endSize, so their geometry matches. The listener is told only when a
 * touch is released.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical set-temperature bar from 16 to 32 degrees, filled up to the temperature in the
 * progress colour. Dragging on the bar, or tapping the "+" / "-" ends when they are shown,
 * changes the temperature and tells the listener. A locked thermometer only shows.
 */
public class ViewThermometer extends View {

    public interface ThermometerListener {
        void onTemperatureChanged(ViewThermometer instance, float value);
    }

    private static final int MIN_TEMP = 16;
    private static final int MAX_TEMP = 32;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts at 24 until setTemperature or setLocked changes it.
     */
    private int temperature = 24;
    private boolean locked = false;
    private boolean plusMinusVisible = true;
    private ThermometerListener listener;

    public ViewThermometer(Context context) {
        this(context, null);
    }

    public ViewThermometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.DKGRAY);
        progressPaint.setColor(Color.rgb(0x29, 0x80, 0xd9));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTemperatureChangeListener(ThermometerListener listener) {
        this.listener = listener;
    }

    public boolean getThermometerPlusMinusButtonsVisibility() {
        return plusMinusVisible;
    }

    public void setThermometerPlusMinusButtonsVisibility(boolean visible) {
        this.plusMinusVisible = visible;
        invalidate();
    }

    /** A non-null, non-zero setTemp is shown while locked. */
    public void setLocked(boolean locked, Integer setTemp) {
        this.locked = locked;
        // Zero is treated like null, so locking with 0 keeps the current temperature.
        if (setTemp != null && setTemp != 0) {
            setTemperature(setTemp);
        }
        invalidate();
    }

    public void setTemperature(int temperature) {
        this.temperature = Math.max(MIN_TEMP, Math.min(MAX_TEMP, temperature));
        invalidate();
    }

    public void setProgressColour(int colour) {
        progressPaint.setColor(colour);
        invalidate();
    }

    private float endSize() {
        // With the ends hidden, the bar uses the whole height.
        return plusMinusVisible ? getHeight() / 6f : 0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float end = endSize();
        float top = end;
        float bottom = getHeight() - end;
        float left = w / 3f;
        float right = w * 2f / 3f;
        canvas.drawRect(left, top, right, bottom, trackPaint);
        // Example: 24 gives (24 - 16) / 16 = 0.5, so the fill covers the lower half of the track.
        float fraction = (temperature - MIN_TEMP) / (float) (MAX_TEMP - MIN_TEMP);
        canvas.drawRect(left, bottom - (bottom - top) * fraction, right, bottom, progressPaint);
        if (plusMinusVisible && end > 0) {
            textPaint.setTextSize(end * 0.7f);
            // While locked, the ends are drawn faded (alpha 80 of 255).
            textPaint.setAlpha(locked ? 80 : 255);
            canvas.drawText("+", w / 2f, end * 0.75f, textPaint);
            canvas.drawText("-", w / 2f, getHeight() - end * 0.25f, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked || !isEnabled()) {
            return false;
        }
        float y = event.getY();
        float end = endSize();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // DOWN is accepted so that the view receives the MOVE and UP events that follow. It
            // does not change the temperature itself.
            return true;
        }
        if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return false;
        }
        int newTemp = temperature;
        // A touch on an end changes the value by one degree only on release. A move inside an end
        // leaves the value as it is.
        if (end > 0 && y < end) {
            if (action == MotionEvent.ACTION_UP) newTemp = temperature + 1;
        } else if (end > 0 && y > getHeight() - end) {
            if (action == MotionEvent.ACTION_UP) newTemp = temperature - 1;
        } else {
            float span = getHeight() - 2 * end;
            // The fraction is measured from the bottom of the track. Example: height 600, ends 100
            // and y 300 give (600 - 100 - 300) / 400 = 0.5, so 16 + 0.5 * 16 = 24. Touches past
            // the track give fractions outside 0 to 1, which setTemperature clamps.
            float fraction = span > 0 ? (getHeight() - end - y) / span : 0f;
            newTemp = Math.round(MIN_TEMP + fraction * (MAX_TEMP - MIN_TEMP));
        }
        setTemperature(newTemp);
        // Moves only redraw. performClick and the listener run on release, and they get the value
        // after clamping.
        if (action == MotionEvent.ACTION_UP) {
            performClick();
            if (listener != null) {
                listener.onTemperatureChanged(this, temperature);
            }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
