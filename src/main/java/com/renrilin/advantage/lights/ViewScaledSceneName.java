/*
 * Forwards a button's taps and long presses to one SceneNameListener held in a field.
 * setCustomOnLongClickListener stores that listener for both paths and installs or removes the
 * long-click listener. performClick reads the same field after the ordinary click listener has
 * run.
 */
package com.renrilin.advantage.lights;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.core.widget.TextViewCompat;

/**
 * A scene card's button. Besides its click listener, a tap is handed to the scene listener's
 * onMasterSceneClick and a long press to its onCustomLongClick. Its text is scaled to fit.
 */
public class ViewScaledSceneName extends Button {

    public interface SceneNameListener {
        boolean onMasterSceneClick(View view);

        boolean onCustomLongClick(View view);
    }

    private SceneNameListener sceneNameListener;

    public ViewScaledSceneName(Context context) {
        this(context, null);
    }

    public ViewScaledSceneName(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Uniform auto-sizing with the compat default limits is set here, and the one-argument
        // constructor also reaches it.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }

    public void setCustomOnLongClickListener(SceneNameListener listener) {
        this.sceneNameListener = listener;
        if (listener == null) {
            setOnLongClickListener(null);
        } else {
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The field is read at press time, and a null field yields false, so the press
                    // is reported as unhandled rather than throwing.
                    return sceneNameListener != null && sceneNameListener.onCustomLongClick(v);
                }
            });
        }
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (sceneNameListener != null) {
            // The scene listener runs even when super already handled the click; true from either
            // side makes the result true.
            handled = sceneNameListener.onMasterSceneClick(this) || handled;
        }
        return handled;
    }
}
