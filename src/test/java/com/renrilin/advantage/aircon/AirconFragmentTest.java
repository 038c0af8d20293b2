package com.renrilin.advantage.aircon;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.vams.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AirconFragmentTest extends AirconTestBase {

    /**
     * Sends a touch down and up at the horizontal centre, 2 px from the top of the thermometer
     * view; the first test expects this to raise the set temperature to 25.
     */
    private void tapThermometerPlus() {
        ViewThermometer thermometer = view(R.id.thermometer);
        long t = SystemClock.uptimeMillis();
        float x = thermometer.getWidth() / 2f;
        thermometer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 2, 0));
        // Same down time as the ACTION_DOWN event with an event time 50 ms later, so the view
        // receives one complete short tap.
        thermometer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 2, 0));
        // Lets the work posted by the touch run before the caller checks the hub.
        idle(300);
    }

    /**
     * Clicks the fan view's child at this index: 2 gives "high" when three labels show, and 3
     * gives "autoAA" once four labels show.
     */
    private void tapFanSpeed(int position) {
        ViewFanSpeed fan = view(R.id.view_fan_speed);
        fan.getChildAt(position).performClick();
        idle(300);
    }

    /** Power, mode, fan speed, set temperature and MyTimer reach the hub; the screen shows what is read back. */
    @Test
    public void airconControlsReachHubAndScreenFollows() throws Exception {
        launch();
        show("FragmentAircon");
        assertEquals("OFF", text(R.id.airconOn));
        assertTrue(view(R.id.mode_heating).isShown());
        click(R.id.airconOn);
        // Each wait checks the hub's own record, so the label assertion on the next line reflects
        // data read back from the hub.
        waitForDoc(() -> info("ac1").get("state").getAsString().equals("on"));
        assertEquals("ON", text(R.id.airconOn));
        click(R.id.mode_heating);
        waitForDoc(() -> info("ac1").get("mode").getAsString().equals("heat"));
        assertTrue(((ToggleButton) view(R.id.mode_heating)).isChecked());
        assertFalse(((ToggleButton) view(R.id.mode_cooling)).isChecked());
        tapFanSpeed(2);
        waitForDoc(() -> info("ac1").get("fan").getAsString().equals("high"));
        tapThermometerPlus();
        waitForDoc(() -> info("ac1").get("setTemp").getAsDouble() == 25.0);
        assertEquals("25", text(R.id.txtTemperature));
        click(R.id.buttonMyStartTimer);
        // One MyTimer press sets a 30-minute countdown, and the label shows it as hours:minutes,
        // "0:30".
        waitForDoc(() -> info("ac1").get("countDownToOff").getAsInt() == 30);
        assertEquals("Off in 0:30", text(R.id.btnMyToggleTimer));
        click(R.id.buttonMyTimerOff);
        waitForDoc(() -> info("ac1").get("countDownToOff").getAsInt() == 0);
        assertEquals("MyTimer", text(R.id.btnMyToggleTimer));
    }

    /** Modes, fan speeds and the thermometer follow what the chosen aircon offers; its climate dialog shows. */
    @Test
    public void chosenAirconShowsItsModesFanSpeedsAndLocks() throws Exception {
        launch();
        // The climate-control flag on ac2 is set before ac2 is chosen, so its dialog appears as
        // the aircon screen opens.
        hubSet("{\"ac2\":{\"info\":{\"climateControlModeIsRunning\":true}}}");
        show("FragmentMultipleAircon");
        ListView list = view(R.id.scr_list);
        // Row 1 is the second aircon, "Upstairs" (ac2).
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle(1000);
        assertEquals("FragmentAircon", screen());
        assertEquals("Upstairs", text(R.id.txtAirconName));
        assertTrue(dialogText().contains("Climate control mode is active"));
        clickInDialog(R.id.buttonOK);
        // no dry mode and no auto fan: three-mode fan button, three speeds
        assertEquals(View.VISIBLE, view(R.id.mode_fan_three_mode).getVisibility());
        assertEquals(View.GONE, view(R.id.mode_dry).getVisibility());
        assertEquals(3, ((ViewFanSpeed) view(R.id.view_fan_speed)).labelCount);
        click(R.id.mode_fan_three_mode);
        // The three-mode fan button sends the mode as "vent".
        waitForDoc(() -> info("ac2").get("mode").getAsString().equals("vent"));
        // no set temperature in fan mode
        tapThermometerPlus();
        idle(1000);
        // In fan mode a thermometer tap changes nothing, so ac2's set temperature stays at 21.
        assertEquals(21.0, info("ac2").get("setTemp").getAsDouble(), 0);

        // Turning on MyAuto, auto fan and dry at once switches the screen to the five-mode buttons
        // and a fourth fan label.
        hubSet("{\"ac2\":{\"info\":{\"climateControlModeIsRunning\":false,\"myAutoModeEnabled\":true,"
                + "\"aaAutoFanModeEnabled\":true,\"dryModeAvailable\":true}}}");
        assertEquals(View.VISIBLE, view(R.id.mode_my_auto).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.mode_dry_five_mode).getVisibility());
        assertEquals(4, ((ViewFanSpeed) view(R.id.view_fan_speed)).labelCount);
        tapFanSpeed(3);
        waitForDoc(() -> info("ac2").get("fan").getAsString().equals("autoAA"));
        click(R.id.mode_my_auto);
        waitForDoc(() -> info("ac2").get("mode").getAsString().equals("myauto"));
        assertTrue(((ToggleButton) view(R.id.mode_my_auto)).isChecked());
    }

    /** In Quiet Night a mode tap asks first; Yes ends Quiet Night and sets the mode. */
    @Test
    public void quietNightAsksBeforeModeChange() throws Exception {
        launch();
        show("FragmentAircon");
        hubSet("{\"ac1\":{\"info\":{\"state\":\"on\",\"quietNightModeEnabled\":true,\"quietNightModeIsRunning\":true}}}");
        assertEquals("Quiet night mode is active", text(R.id.txtMyComfortModeActive));
        click(R.id.mode_fan_four_mode);
        assertTrue(dialogText().contains("Quiet night mode is active. Exit from this mode for this session only?"));
        // The tap only opens the dialog: the button stays unchecked and the hub's mode is still
        // "cool" until Yes.
        assertFalse(((ToggleButton) view(R.id.mode_fan_four_mode)).isChecked());
        assertEquals("cool", info("ac1").get("mode").getAsString());
        clickInDialog(R.id.deleteYes);
        waitForDoc(() -> info("ac1").get("mode").getAsString().equals("vent"));
        // Yes turns Quiet Night off on the hub as well as changing the mode.
        assertFalse(info("ac1").get("quietNightModeEnabled").getAsBoolean());
        assertTrue(((ToggleButton) view(R.id.mode_fan_four_mode)).isChecked());
    }

    /** The banner tells of warnings, then fresh air (aircon on), then a running program, and a tap goes there. */
    @Test
    @Config(qualifiers = "w1280dp-h360dp-land")
    public void bannerTapGoesWhereBannerSays() throws Exception {
        launch();
        show("FragmentAircon");
        // A sensor timeout takes the banner even though nothing else is active, and tapping the
        // warning icon opens the aircon setup screen.
        hubSet("{\"ac1\":{\"info\":{\"sensorTimeout\":true}}}");
        assertEquals("Active Warnings - click to view", text(R.id.txtprogramRunning));
        click(R.id.warningExclamation);
        assertEquals("FragmentAirconsSetup", screen());

        show("FragmentAircon");
        hubSet("{\"ac1\":{\"info\":{\"sensorTimeout\":false,\"state\":\"on\",\"freshAirStatus\":\"on\"}}}");
        assertEquals("FreshAir is using outside air - click to view", text(R.id.txtprogramRunning));
        click(R.id.txtprogramRunning);
        idle(500);
        assertEquals("FragmentZones", screen());
        // The banner passes "scrollToFA" through the static fragmentArgument, and the zones screen
        // responds by scrolling to its fresh-air section.
        assertEquals("scrollToFA", ActivityMain.fragmentArgument.get());
        ScrollViewZones zones = view(R.id.zonesScrollView);
        assertEquals(View.VISIBLE, view(R.id.layoutFreshAir).getVisibility());
        assertTrue(zones.getScrollY() > 0);

        // aircon off: a running program is told of and opened even while fresh air is on
        show("FragmentAircon");
        // A scene with its timers enabled that covers ac1; the banner should report it as a
        // running program once the aircon is off.
        String scene = "{\"id\":\"s20\",\"name\":\"Evening\",\"timerEnabled\":true,\"airconStopTimeEnabled\":true,"
                + "\"startTime\":0,\"airconStopTime\":1440,\"activeDays\":127,\"aircons\":{\"ac1\":{\"info\":{\"uid\":\"ac1\"}}}}";
        new java.net.URL("http://127.0.0.1:" + hub.port + "/setScene?json=" + java.net.URLEncoder.encode(scene, "UTF-8"))
                .openConnection().getInputStream().close();
        // With the aircon off, the running program takes the banner even though fresh air is still
        // on.
        hubSet("{\"ac1\":{\"info\":{\"state\":\"off\"}}}");
        assertEquals("Program Evening is running - click to view", text(R.id.txtprogramRunning));
        click(R.id.txtprogramRunning);
        assertEquals("FragmentPrograms", screen());
    }
}
