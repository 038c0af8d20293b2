/*
 * A button that opens the lights alarm page with a slide animation and hides itself on every page
 * except the lights summary.
 */
package com.renrilin.advantage.lights;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.renrilin.advantage.AppConfig;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.vams.R;

/**
 * The lights summary's button to the lights alarm (FragmentLightsAlarmSetTime). The things
 * summary shows the same layout, so the button shows on the lights summary only.
 */
public class LightsAlarmButton extends Button implements View.OnClickListener {

    public LightsAlarmButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        // Decided once, from the current fragment tag when the view is built; the visibility is
        // never changed afterwards.
        setVisibility(AppConfig.currentFragmentTag.get().equals("FragmentLightsSummary") ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        AppUtils.showFragment(getContext(), "FragmentLightsAlarmSetTime", R.anim.slide_out_left);
    }
}
