/*
 * Fades lights for hubs that fade by themselves. start sends the final level to the hub once, and
 * each process step only updates the app's copy of the light, so the sliders follow the fade. The
 * ramp arithmetic and the removal of finished ramps come from RampTiming. Only stepCount and step
 * are replaced here.
 */
package com.renrilin.advantage.manager;

import android.content.Context;

import com.renrilin.advantage.enums.LightPowerState;
import com.renrilin.advantage.model.LightData;
import com.renrilin.advantage.update.AppState;

/**
 * Fades lights the way newer hubs do: the hub is sent the final level once (setLight) and fades
 * by itself, while each process step moves the level shown in the app (lightDataUpdate), so the
 * sliders follow the fade.
 */
public class RampTimingV2 extends RampTiming {
    public static final int period = 1000;
    public static final int steps = 20;

    @Override
    public synchronized void start(Context context, String id, int from, int to) {
        super.start(context, id, from, to);
        // Sent right after the ramp is recorded. The hub gets the end level at once, with the
        // higher end of the ramp kept for a fade to off.
        sendLevel(context, id, to, Math.max(from, to));
    }

    @Override
    protected int stepCount() {
        // Refers to this class's steps, which hides the parent's. Ramps here take 20 steps instead
        // of 10.
        return steps;
    }

    @Override
    protected void step(Context context, String id, int level, int kept) {
        // Locks on the AppState class while editing the shared light map and handing it to the
        // light store.
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            LightData light = appState.data.myLights.lights.get(id);
            // A light that is not in the map is skipped, but its ramp still advances and ends as
            // usual.
            if (light != null) {
                light.value = level > 0 ? level : kept;
                light.state = level > 0 ? LightPowerState.on : LightPowerState.off;
                // the light store, which the screens list, takes the step and broadcasts lightDataUpdate
                appState.stores.lightStore.update(context, appState.data.myLights.lights);
            }
        }
    }
}
