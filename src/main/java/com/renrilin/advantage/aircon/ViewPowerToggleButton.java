/*
 * A Button that is its own click listener: a click flips state through setState, then calls the
 * OnChangeListener. Every setter ends in applyColour, which refreshes the ON/OFF text and gets the
 * background from targetColour using state, the override settings and the mode. Only setMode
 * animates the change. shownColour keeps the last target, so an animation starts from the colour
 * last applied.
 */
package com.renrilin.advantage.aircon;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.renrilin.advantage.enums.AirconMode;
import com.renrilin.advantage.vams.R;

/**
 * Power (or fresh air) toggle. A tap flips its state (0 off, 1 on) and then tells the listener.
 * When on, its background shows the mode colour, or the override scheme's colour when the
 * override is enabled; when off it is grey.
 */
public class ViewPowerToggleButton extends Button implements View.OnClickListener {

    public interface OnChangeListener {
        void onToggleChanged(ViewPowerToggleButton view);
    }

    public enum ToggleColourScheme {
        freshAir,
        multiAircon
    }

    /**
     * Always 0 or 1, because setState maps any other value to 0.
     */
    private int state = 0;
    private AirconMode mode = AirconMode.cool;
    private boolean overrideEnabled = false;
    private ToggleColourScheme overrideScheme = null;
    private OnChangeListener listener;
    /**
     * The colour last applied or targeted, and the start point of the next animation. It begins as
     * grey, and the constructor then sets the off colour without animation.
     */
    private int shownColour = Color.GRAY;
    private ValueAnimator animator;

    public ViewPowerToggleButton(Context context) {
        this(context, null);
    }

    public ViewPowerToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        // Registered through super so the button handles its own clicks. A separate
        // setOnClickListener call on this button would replace this listener.
        super.setOnClickListener(this);
        applyColour(false);
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state == 1 ? 1 : 0;
        applyColour(false);
    }

    public void setMode(AirconMode mode) {
        this.mode = mode;
        applyColour(true);
    }

    public void setModeNoAnimation(AirconMode mode) {
        this.mode = mode;
        applyColour(false);
    }

    public void setOverrideBackgroundModeColourEnabled(boolean enabled) {
        this.overrideEnabled = enabled;
        applyColour(false);
    }

    /** Setting a scheme also enables it. */
    public void setOverrideBackgroundModeColourScheme(ToggleColourScheme scheme) {
        this.overrideScheme = scheme;
        // Passing null both clears and disables the override, so the mode colour is used again.
        this.overrideEnabled = scheme != null;
        applyColour(false);
    }

    @Override
    public void onClick(View v) {
        setState(1 - state);
        if (listener != null) {
            listener.onToggleChanged(this);
        }
    }

    private int targetColour() {
        // Off wins over everything. The override needs both the flag and a scheme, so enabling it
        // with no scheme keeps the mode colour. A null mode, cool, or any mode not listed falls
        // back to the cool colour.
        if (state != 1) {
            return ContextCompat.getColor(getContext(), R.color.power_toggle_off);
        }
        if (overrideEnabled && overrideScheme != null) {
            return ContextCompat.getColor(getContext(), overrideScheme == ToggleColourScheme.freshAir
                    ? R.color.power_toggle_fresh_air : R.color.power_toggle_multi_aircon);
        }
        int res = R.color.cool;
        if (mode != null) {
            switch (mode) {
                case heat:
                    res = R.color.heat;
                    break;
                case vent:
                    res = R.color.fan;
                    break;
                case dry:
                    res = R.color.dry;
                    break;
                default:
                    break;
            }
        }
        return ContextCompat.getColor(getContext(), res);
    }

    private void applyColour(boolean animate) {
        setText(state == 1 ? "ON" : "OFF");
        int target = targetColour();
        // Any running animation is cancelled first, so its update listener cannot paint over the
        // new colour.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // An unchanged colour skips the animation. shownColour is set to the target at once, so a
        // later change starts from the final colour, not from a colour partway through an
        // animation.
        if (animate && target != shownColour) {
            animator = ValueAnimator.ofObject(new ArgbEvaluator(), shownColour, target);
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator a) {
                    setBackgroundColor((Integer) a.getAnimatedValue());
                }
            });
            animator.start();
        } else {
            setBackgroundColor(target);
        }
        shownColour = target;
    }
}
