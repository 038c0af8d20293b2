package com.renrilin.advantage.aircon;

import android.content.Context;

import com.google.gson.Gson;
import com.renrilin.advantage.AppTestBase;
import com.renrilin.advantage.model.SystemData;
import com.renrilin.advantage.update.AppState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The rule of the MyTimer steps, on the stand-in's aircons. */
public class AirconUtilsTest extends AppTestBase {

    private Context load() throws Exception {
        AppState.getInstance().data = new Gson().fromJson(hub.document().toString(), SystemData.class);
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void myTimerStepsHalfHoursUpToTwelveHours() throws Exception {
        Context context = load();
        android.widget.TextView toggle = new android.widget.TextView(context);
        // ac1 is off: the timer turns it on
        AirconUtils.toggleTimer(context, false, null, toggle, null);
        // Two presses from zero: 0 → 30 → 60 minutes, shown as "On in 1:00".
        AirconUtils.toggleTimer(context, false, null, toggle, null);
        assertEquals(60, (int) AppState.getInstance().getCurrentAircon().info.countDownToOn);
        assertEquals("On in 1:00", toggle.getText().toString());
        // At 720 minutes (twelve hours) the next press wraps to 0 and the label goes back to
        // "MyTimer".
        AppState.getInstance().getCurrentAircon().info.countDownToOn = 720;
        AirconUtils.toggleTimer(context, false, null, toggle, null);
        assertEquals(0, (int) AppState.getInstance().getCurrentAircon().info.countDownToOn);
        assertEquals("MyTimer", toggle.getText().toString());
        // while on, the timer turns it off and replaces an on-timer
        AppState.getInstance().getCurrentAircon().info.countDownToOn = 90;
        // With the aircon on, the press sets countDownToOff to 30 and clears the 90-minute
        // on-countdown.
        AirconUtils.toggleTimer(context, true, null, toggle, null);
        assertEquals(30, (int) AppState.getInstance().getCurrentAircon().info.countDownToOff);
        assertEquals(0, (int) AppState.getInstance().getCurrentAircon().info.countDownToOn);
        assertEquals("Off in 0:30", toggle.getText().toString());
    }
}
