/*
 * Scene-editor subclass of ViewFanSpeed. It exposes the inherited thumb-hiding call under its own
 * name and gives the editor its own listener type.
 */
package com.renrilin.advantage.scenes;

import android.content.Context;
import android.util.AttributeSet;

import com.renrilin.advantage.aircon.ViewFanSpeed;

/**
 * Fan speed selector of the scene editor's aircon row; its selection mark can be hidden while
 * the aircon is off.
 */
public class ViewFanSpeedInEditScene extends ViewFanSpeed {

    /**
     * Adds nothing to FanSpeedListener; it exists only as a named type for the scene editor.
     */
    public interface OnFanSpeedChangeListener extends ViewFanSpeed.FanSpeedListener {
    }

    public ViewFanSpeedInEditScene(Context context) {
        super(context);
    }

    public ViewFanSpeedInEditScene(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setThumbVisible(boolean visible) {
        setThumbShown(visible);
    }
}
