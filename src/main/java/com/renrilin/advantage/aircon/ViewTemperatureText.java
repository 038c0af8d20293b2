/*
 * A TextView that draws an extra label over its normal text in onDraw. setMyZoneText stores the
 * label (null becomes empty) and invalidates, so the next draw shows it.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The big set-temperature text, with a small MyZone label drawn above the number.
 */
public class ViewTemperatureText extends TextView {

    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String myZoneText = "";

    public ViewTemperatureText(Context context) {
        this(context, null);
    }

    public ViewTemperatureText(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMyZoneText(String text) {
        this.myZoneText = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!myZoneText.isEmpty()) {
            labelPaint.setColor(getCurrentTextColor());
            // The label follows the main text: it uses the same colour at a quarter of the size.
            // It is centred across the width, with its baseline at 1.1 times its own size from the
            // top. An empty label draws nothing.
            labelPaint.setTextSize(getTextSize() / 4f);
            canvas.drawText(myZoneText, getWidth() / 2f, labelPaint.getTextSize() * 1.1f, labelPaint);
        }
    }
}
