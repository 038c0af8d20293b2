/*
 * Covers the lights alarm editor: opening it from the lights summary, editing its time and
 * per-light settings in the grid, saving to the hub, and reopening it. The hub's myLightsAlarm
 * object is read through alarm(), and grid rows through row(). openAlarm asserts that the summary
 * is showing before it taps the alarm, so callers must be on that screen first.
 */
package com.renrilin.advantage.lights;

import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.renrilin.advantage.AppTestBase;
import com.renrilin.advantage.enums.LightPowerState;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import org.junit.Test;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LightsAlarmSetTimeFragmentTest extends AppTestBase {

    /**
     * The lights summary opens the alarm; its time and lights, edited in the grid, reach the
     * hub (the lights themselves stay as they are), and the alarm opens again as it was saved.
     */
    @Test
    public void alarmEditReachesHub() throws Exception {
        launch();
        click(R.id.tab_lights);
        click(R.id.lights_summary);
        openAlarm();
        TimePicker time = view(R.id.scr_time);
        // The minute picker takes a quarter-hour index: 2 means 30, so hour 6 and index 2 save as
        // 6 * 60 + 30 = 390.
        time.setCurrentHour(6);
        time.setCurrentMinute(2);
        RecyclerView grid = view(R.id.scr_recycler);
        // Row 0 carries the name Living. Rows 1 and 2 drive lights l1 and l2, as the saved alarm
        // below shows.
        assertEquals("Living", ((TextView) row(grid, 0).findViewById(R.id.alarm_group_name)).getText().toString());
        row(grid, 2).findViewById(R.id.alarm_light_on).performClick();
        // One minus step takes l1 from its current 80% to 70%.
        row(grid, 1).findViewById(R.id.alarm_light_minus).performClick();
        idle(200);
        assertEquals("70%", ((TextView) row(grid, 1).findViewById(R.id.alarm_light_value)).getText().toString());
        click(R.id.scr_save);
        // Save first sends setLightsAlarm; the hub's alarm object is then polled until it exists.
        waitForRequest("setLightsAlarm");
        waitFor(() -> alarm() != null, 10);
        assertEquals(390, alarm().get("time").getAsInt());
        JsonObject lights = alarm().getAsJsonObject("lights");
        assertEquals("on", lights.getAsJsonObject("l2").get("state").getAsString());
        assertEquals(70, lights.getAsJsonObject("l1").get("value").getAsInt());
        assertEquals("FragmentLightsSummary", screen());
        // Saving only stores the alarm: the live l2 stays off and l1 stays at 80.
        assertEquals(LightPowerState.off, AppState.getInstance().stores.lightStore.getLight("l2").state);
        assertEquals(80, (int) AppState.getInstance().stores.lightStore.getLight("l1").value);

        // Reopening after settle must show the saved 6:30 (minute index 2), l2 ticked and l1 at
        // 70%.
        settle();
        openAlarm();
        time = view(R.id.scr_time);
        assertEquals(6, (int) time.getCurrentHour());
        assertEquals(2, (int) time.getCurrentMinute());
        grid = view(R.id.scr_recycler);
        assertTrue(((CheckBox) row(grid, 2).findViewById(R.id.alarm_light_on)).isChecked());
        assertEquals("70%", ((TextView) row(grid, 1).findViewById(R.id.alarm_light_value)).getText().toString());
    }

    /** The time picker opens on the clock's quarter hour (at hh:17 it shows hh:15) and saves what it shows. */
    @Test
    public void alarmTimeOpensOnTheClocksQuarterHour() throws Exception {
        launch();
        TimeZone zone = TimeZone.getDefault();
        // a zone in which the clock reads 17 minutes past the hour now
        TimeZone.setDefault(new SimpleTimeZone((int) Math.floorMod(17 * 60_000L - System.currentTimeMillis(), 3_600_000L), "Test"));
        // The default zone is restored in finally, so later tests do not run in the shifted zone.
        try {
            show("FragmentLightsAlarmSetTime");
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            TimePicker time = view(R.id.scr_time);
            // At 17 past the picker must round down to the quarter, index 1, and saving gives hour
            // * 60 + 15, e.g. 675 at 11:17.
            assertEquals(hour, (int) time.getCurrentHour());
            assertEquals(1, (int) time.getCurrentMinute());
            click(R.id.scr_save);
            waitFor(() -> alarm() != null, 10);
            assertEquals(hour * 60 + 15, alarm().get("time").getAsInt());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Coming back to the alarm shows each light once, as it is now, without the edits left unsaved. */
    @Test
    public void alarmReopenedStartsAfresh() throws Exception {
        launch();
        show("FragmentLightsAlarmSetTime");
        RecyclerView grid = view(R.id.scr_recycler);
        // Ticks l2 without saving, then leaves the screen and returns to it.
        row(grid, 2).findViewById(R.id.alarm_light_on).performClick();
        show("FragmentThingsSummary");
        show("FragmentLightsAlarmSetTime");
        grid = view(R.id.scr_recycler);
        // Six rows means each light appears once after reopening, and the unsaved tick on l2 is
        // gone.
        assertEquals(6, grid.getAdapter().getItemCount());
        assertFalse(((CheckBox) row(grid, 2).findViewById(R.id.alarm_light_on)).isChecked());
    }

    /**
     * Requires the lights summary to be showing; after the tap it waits for the editor and idles
     * so its views bind.
     */
    private void openAlarm() {
        assertEquals("FragmentLightsSummary", screen());
        click(R.id.lights_alarm);
        waitFor(() -> "FragmentLightsAlarmSetTime".equals(screen()), 5);
        idle(300);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
     * positions on screen can be read.
     */
    private android.view.View row(RecyclerView grid, int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns null until the hub has a myLightsAlarm object. Any exception from reading the hub is
     * turned into an AssertionError, so callers, including waitFor lambdas, need no try/catch.
     */
    private JsonObject alarm() {
        try {
            JsonObject doc = hub.document();
            return doc.has("myLightsAlarm") ? doc.getAsJsonObject("myLightsAlarm") : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
