/*
 * Fades dimmer lights by stepping their level, one step per call of process, and sends each step's
 * level to the hub as a setLight command. start records a ramp under the light's id as {from, to,
 * steps done}. process advances every recorded ramp and drops the ones that have reached their
 * last step. It returns true while any ramp is left, so the caller keeps calling it until it
 * returns false. Both methods lock the same instance, so a ramp can be started while others are
 * being stepped. Subclasses change the number of steps through stepCount and what a step does
 * through step.
 */
package com.renrilin.advantage.manager;

import android.content.Context;

import com.google.gson.Gson;
import com.renrilin.advantage.enums.LightPowerState;
import com.renrilin.advantage.model.DataLight;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fades lights to a level in steps: each process call moves every started ramp one step and
 * sends the light's new level to the hub (setLight). A whole ramp takes period ms in steps steps.
 */
public class RampTiming {
    public static final int period = 2000;
    public static final int steps = 10;

    /** Light id to {from, to, steps done}. */
    protected final Map<String, int[]> ramps = new LinkedHashMap<>();

    /** Ramps light id from level from to level to (percent). */
    public synchronized void start(Context context, String id, int from, int to) {
        // A second start for the same id replaces its ramp, and the count starts again at 0 from
        // the new from level. The ramp keeps its place in the LinkedHashMap.
        ramps.put(id, new int[]{from, to, 0});
    }

    /** Moves each ramp one step; true while a ramp remains. */
    public synchronized boolean process(Context context) {
        Iterator<Map.Entry<String, int[]>> it = ramps.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, int[]> entry = it.next();
            int[] ramp = entry.getValue();
            // The count goes up before the level is worked out, so the first step already moves
            // off from and the last step lands exactly on to.
            ramp[2]++;
            // Integer arithmetic that truncates toward zero. For 0 to 80 in 10 steps, step 3 gives
            // 0 + 80*3/10 = 24. For 80 to 0, step 3 gives 80 + (-80)*3/10 = 56. Step 10 gives
            // exactly the to level.
            int level = ramp[0] + (ramp[1] - ramp[0]) * ramp[2] / stepCount();
            // kept is the higher end of the ramp, so a light that fades out to 0 is sent its
            // brighter level as the value to keep while it is off.
            step(context, entry.getKey(), level, Math.max(ramp[0], ramp[1]));
            if (ramp[2] >= stepCount()) {
                // Removing through the iterator keeps the loop valid. A plain ramps.remove here
                // would throw ConcurrentModificationException.
                it.remove();
            }
        }
        return !ramps.isEmpty();
    }

    /**
     * Static fields are hidden, not overridden, so subclasses supply their own step count through
     * this method. process divides by it, so it must not return 0.
     */
    protected int stepCount() {
        return steps;
    }

    /** Sends the level of this step; a light stepped off keeps the ramp's level (kept). */
    protected void step(Context context, String id, int level, int kept) {
        sendLevel(context, id, level, kept);
    }

    static void sendLevel(Context context, String id, int level, int kept) {
        DataLight light = new DataLight();
        light.id = id;
        // A level of 0 or below is sent as state off with the kept value, so the light comes back
        // at that level when it is switched on again.
        light.value = level > 0 ? level : kept;
        light.state = level > 0 ? LightPowerState.on : LightPowerState.off;
        NativeConnectionManager.getInstance().sendCommand(context, "setLight", "json=" + new Gson().toJson(light));
    }
}
