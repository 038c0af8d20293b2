/*
 * UI tests of the monitor list and editor in the launched app, checked against the hub's document.
 * Rows are found by their visible name. The editor is driven through its touch areas, day buttons
 * and time dialog. Saves are confirmed by polling the hub document and then the list. A new
 * monitor gets id n10001 and name Event 1, and the existing hub monitor is e1, Garage left open.
 * edit() reads the editor's working copy in monitorEditStore, so values can be checked before
 * anything is saved.
 */
package com.renrilin.advantage.monitor;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renrilin.advantage.AppTestBase;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.drawer.viewmodel.MonitorViewModel;
import com.renrilin.advantage.model.MonitorData;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MonitorsTest extends AppTestBase {

    /** The list shows the hub's monitors, opens the editor on one or on a new one, and shows help when none is left. */
    @Test
    public void listShowsMonitorsOpensEditorAndHelpsWhenEmpty() throws Exception {
        launch();
        show("FragmentThingsMonitors");
        // The last row is always the slot for a new monitor, labelled with the monitor_item_new
        // string.
        assertEquals(Arrays.asList("Garage left open", newSlot()), rowNames());
        assertEquals("20:00 - 06:00", text(row("Garage left open"), R.id.monitor_item_time));
        assertEquals(View.GONE, view(R.id.monitor_help_text).getVisibility());

        row("Garage left open").findViewById(R.id.monitor_item_edit).performClick();
        idle(500);
        assertEquals("FragmentMonitorEdit", screen());
        assertEquals("Garage left open", text(R.id.MonitorNameEditView));
        click(R.id.btnBack);
        assertEquals("FragmentThingsMonitors", screen());

        row(newSlot()).performClick();
        idle(500);
        assertEquals("FragmentMonitorEdit", screen());
        assertEquals("Event 1", text(R.id.MonitorNameEditView));
        assertEquals("n10001", edit().id);
        click(R.id.btnBack);

        // After the hub gives e1 an empty name and the app reads again, e1's row is gone, only the
        // new slot is left, and the help text appears.
        hubSet(hub, "setMonitor", "{\"id\":\"e1\",\"name\":\"\"}");
        AppUtils.requestSystemData(activity);
        waitFor(() -> rowNames().equals(Arrays.asList(newSlot())), 10);
        assertEquals(View.VISIBLE, view(R.id.monitor_help_text).getVisibility());
        // only the list on screen listens for monitor updates
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        int listening = 0;
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(activity))).entrySet()) {
            if (entry.getKey().getClass().getSimpleName().equals("MonitorsReceiver")) {
                listening += ((List<?>) entry.getValue()).size();
            }
        }
        assertEquals(1, listening);
    }

    /** On a large screen a new monitor gets events (the zone-temperature one offers only the system's aircons), actions (one an app to open), days and a time window, is saved, listed, summarised and deleted. */
    @Test
    public void largeScreenAddSaveListAndDelete() throws Exception {
        // an installed app, which the user has marked shown in the app drawer
        ComponentName player = new ComponentName("org.example.player", "org.example.player.Main");
        // MAIN plus LAUNCHER makes the added activity count as a launchable app for the package
        // manager.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(player, launcher);
        launch();
        MonitorViewModel apps = ViewModelProviders.of(activity).get(MonitorViewModel.class);
        // Mode 0 is MODE_PRIVATE. commit writes at once, so the flag is stored before the editor
        // lists apps.
        apps.getApplication().getSharedPreferences("app_drawer_shown", 0).edit().putBoolean("org.example.player", true).commit();
        // as in a fresh process, the app list has not been read yet (an earlier test may have read it)
        Field appList = MonitorViewModel.class.getDeclaredField("appList");
        appList.setAccessible(true);
        ((MutableLiveData<?>) appList.get(null)).setValue(null);
        show("FragmentLightsMonitors");
        row(newSlot()).performClick();
        idle(500);
        click(R.id.checkbox_suburb_temp_extended_touch_area);
        // One press of plus brings the outside-temperature threshold to the 29 checked in the
        // saved monitor.
        click(R.id.buttonSuburbTempPlus);
        // No aircon box is tapped after this, yet ac1, the only one offered, is what gets saved.
        click(R.id.checkbox_zones_temp_extended_touch_area);
        // only the system's aircons with zones to watch are offered: ac1; ac2 has no typed zone and there is no third or fourth
        assertEquals("Downstairs", text(R.id.checkbox_aircon_selection_1));
        for (int id : new int[]{R.id.checkbox_aircon_selection_2, R.id.checkbox_aircon_selection_3, R.id.checkbox_aircon_selection_4}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
        click(R.id.checkbox_send_notification_extended_touch_area);
        assertEquals(View.VISIBLE, view(R.id.actions_section_launch_myapp).getVisibility());
        click(R.id.checkbox_launch_myapp_extended_touch_area);
        click(R.id.btnMonday);
        click(R.id.btnFriday);
        // Quarter index 1 is 15 minutes and 2 is 30, so the saved start is 7*60+15 = 435 and the
        // end 9*60+30 = 570.
        setTimes(7, 1, 9, 2);
        assertEquals("7:15 AM", text(R.id.monitor_start_time_value_text));
        click(R.id.btnContinue);

        waitFor(() -> hubMonitor("n10001") != null, 10);
        JsonObject saved = hubMonitor("n10001");
        assertEquals("Event 1", saved.get("name").getAsString());
        assertEquals(435, saved.get("startTime").getAsInt());
        assertEquals(570, saved.get("endTime").getAsInt());
        // Monday is bit 1 and Friday bit 5: 2 + 32 = 34.
        assertEquals((1 << 1) | (1 << 5), saved.get("activeDays").getAsInt());
        assertTrue(saved.getAsJsonObject("events").get("suburbTempEnabled").getAsBoolean());
        assertEquals(29, saved.getAsJsonObject("events").get("suburbTempThresholdValue").getAsInt());
        assertEquals("ac1", saved.getAsJsonObject("events").get("zoneTempAirconId").getAsString());
        assertTrue(saved.getAsJsonObject("actions").get("notificationEnabled").getAsBoolean());
        assertEquals("org.example.player", saved.getAsJsonObject("actions").get("launchMyAppPackageName").getAsString());

        assertEquals("FragmentLightsMonitors", screen());
        waitFor(() -> rowNames().contains("Event 1"), 5);
        // The list shows 24-hour times, while the editor showed the same start as 7:15 AM.
        assertEquals("07:15 - 09:30", text(row("Event 1"), R.id.monitor_item_time));
        assertEquals("Mo Fr", text(row("Event 1"), R.id.monitor_item_days));
        // On a large screen, tapping the row itself opens a summary dialog; the edit button opens
        // the editor.
        row("Event 1").performClick();
        idle(300);
        assertTrue(dialogText(R.id.monitorSummaryText).contains("outside temperature above 29"));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOkDialogMonitorSummary).performClick();

        row("Event 1").findViewById(R.id.monitor_item_edit).performClick();
        idle(500);
        click(R.id.btnDelete);
        // The first btnDelete is the editor's button; this one, with the same id, is in the
        // confirmation dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        idle(300);
        waitFor(() -> hubMonitor("n10001") == null, 10);
        assertEquals("FragmentLightsMonitors", screen());
        waitFor(() -> !rowNames().contains("Event 1"), 5);
    }

    /** On a phone a new monitor is saved and listed, a tap shows it (and only it) with its summary, and it is deleted through its editor. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void phoneAddViewAndDelete() throws Exception {
        // The qualifiers make a 360 by 640 dp portrait phone, where a row tap opens a view screen
        // instead of a dialog.
        launch();
        show("FragmentThingsMonitors");
        row(newSlot()).performClick();
        idle(500);
        click(R.id.checkbox_good_pv_extended_touch_area);
        click(R.id.checkbox_send_notification_extended_touch_area);
        click(R.id.btnSaturday);
        click(R.id.btnContinue);
        waitFor(() -> hubMonitor("n10001") != null, 10);
        assertTrue(hubMonitor("n10001").getAsJsonObject("events").get("weatherConditionForPvEnabled").getAsBoolean());
        // Saturday alone is bit 6, i.e. 64.
        assertEquals(1 << 6, hubMonitor("n10001").get("activeDays").getAsInt());
        waitFor(() -> rowNames().contains("Event 1"), 5);

        row("Event 1").performClick();
        idle(500);
        assertEquals("FragmentMonitorEditPhone", screen());
        assertEquals("Event 1", text(R.id.MonitorNameTxt));
        assertTrue(text(R.id.monitorSummaryText).contains("weather good for solar power"));
        // another monitor changes meanwhile: the view keeps showing its own
        hubSet(hub, "setMonitor", "{\"id\":\"e1\",\"name\":\"Garage still open\",\"events\":{\"garageDoorEnabled\":true},\"actions\":{\"notificationEnabled\":true}}");
        AppUtils.requestSystemData(activity);
        waitFor(() -> "Garage still open".equals(AppState.getInstance().stores.monitorStore.getMonitor("e1").name), 10);
        idle(300);
        assertEquals("Event 1", text(R.id.MonitorNameTxt));
        click(R.id.btnBack);
        assertEquals("FragmentThingsMonitors", screen());

        row("Event 1").findViewById(R.id.monitor_item_edit).performClick();
        idle(500);
        click(R.id.btnDelete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        waitFor(() -> hubMonitor("n10001") == null, 10);
        waitFor(() -> !rowNames().contains("Event 1"), 5);
    }

    /** The auto-action editor writes the chosen items back into the monitor being edited, which saves them. */
    @Test
    public void autoActionEditorWritesBackToMonitor() throws Exception {
        launch();
        show("FragmentThingsMonitors");
        row("Garage left open").findViewById(R.id.monitor_item_edit).performClick();
        idle(500);
        click(R.id.checkbox_auto_action_extended_touch_area);
        click(R.id.autoActionEditButtonTouchArea);
        assertEquals("FragmentAutoActionEdit", screen());
        // include ticks the item's checkbox and taps its state, which gives l2 on and t2 at value
        // 0 in the saved actions.
        include("Lamp");
        include("Living blind");
        click(R.id.scr_save);
        assertEquals("FragmentMonitorEdit", screen());
        click(R.id.btnContinue);

        // e1 already exists on the hub, so the wait looks for the lights key the save adds, not
        // just for the monitor.
        waitFor(() -> hubMonitor("e1").getAsJsonObject("actions").has("lights"), 10);
        JsonObject actions = hubMonitor("e1").getAsJsonObject("actions");
        assertTrue(actions.get("autoActionEnabled").getAsBoolean());
        assertEquals("on", actions.getAsJsonObject("lights").getAsJsonObject("l2").get("state").getAsString());
        assertEquals(0, actions.getAsJsonObject("things").getAsJsonObject("t2").get("value").getAsInt());
        assertEquals(0, actions.getAsJsonObject("aircons").size());

        // Waits until the store's own copy of e1 mentions l2, so reopening the editor shows data
        // read back from the hub.
        waitFor(() -> new com.google.gson.Gson().toJson(
                com.renrilin.advantage.update.AppState.getInstance().stores.monitorStore.getMonitor("e1")).contains("\"l2\""), 10);
        row("Garage left open").findViewById(R.id.monitor_item_edit).performClick();
        idle(500);
        click(R.id.autoActionEditButtonTouchArea);
        assertTrue(((CheckBox) item("Lamp").findViewById(R.id.scene_item_checkbox)).isChecked());
    }

    /** A monitor needs an event and an action, a set-up auto action and a chosen sensor; else nothing is sent. */
    @Test
    public void saveRefusesIncompleteMonitor() throws Exception {
        launch();
        show("FragmentThingsMonitors");
        row(newSlot()).performClick();
        idle(500);
        // Each refusal() call taps Save and returns the error message, and requirements are added
        // one at a time.
        String noEventOrTask = activity.getString(R.string.monitor_save_error_dialog_no_event_or_task_selected_message_string);
        assertEquals(noEventOrTask, refusal());
        click(R.id.checkbox_good_pv_extended_touch_area);
        // An event with no action gets the same message as nothing chosen.
        assertEquals(noEventOrTask, refusal());
        click(R.id.checkbox_auto_action_extended_touch_area);
        assertEquals(activity.getString(R.string.monitor_save_error_dialog_auto_action_not_configured_message_string), refusal());
        // Unticks the unconfigured auto action so that the next refusal comes from the sensors
        // alone.
        click(R.id.checkbox_auto_action_extended_touch_area);
        click(R.id.checkbox_motion_sensors_extended_touch_area);
        click(R.id.checkbox_send_notification_extended_touch_area);
        assertEquals(View.GONE, view(R.id.checkbox_sensor_3).getVisibility()); // the system has two sensors
        assertEquals(View.GONE, view(R.id.button_light_level_range).getVisibility()); // "any level" has no direction
        assertEquals(activity.getString(R.string.monitor_save_error_dialog_no_sensors_selected_message_string), refusal());
        idle(500);
        assertEquals("FragmentMonitorEdit", screen());
        // No setMonitor request reached the hub through all the refusals above.
        assertFalse(hub.requested("/setMonitor "));
    }

    /** A new monitor runs two hours from the last quarter hour; windows are kept in quarter hours and may end the next day. */
    @Test
    public void timeWindowInQuarterHoursAndPastMidnight() throws Exception {
        launch();
        show("FragmentThingsMonitors");
        row(newSlot()).performClick();
        idle(500);
        MonitorData monitor = edit();
        assertEquals(0, monitor.startTime % 15);
        // The end is the start plus 120 minutes, wrapped modulo MAXIMUM_START_AND_END_TIME_VALUE,
        // so a late start ends on the next day.
        assertEquals((monitor.startTime + 120) % MonitorData.MAXIMUM_START_AND_END_TIME_VALUE, (int) monitor.endTime);

        setTimes(22, 3, 6, 1);
        // 22*60 + 3*15 = 1365 and 6*60 + 1*15 = 375.
        assertEquals(1365, (int) edit().startTime);
        assertEquals(375, (int) edit().endTime);
        assertEquals("10:45 PM", text(R.id.monitor_start_time_value_text));
        // The asterisk marks an end on the next day, since 375 is less than 1365.
        assertEquals("6:15 AM *", text(R.id.monitor_end_time_value_text));

        click(R.id.startStopTimeEditButtonTouchArea);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker start = dialog.findViewById(R.id.tpMonitorStart);
        TimePicker end = dialog.findViewById(R.id.tpMonitorEnd);
        // Reopened, the pickers hold the quarter indices 3 and 1, not the minutes 45 and 15.
        assertEquals(Arrays.asList(22, 3, 6, 1), Arrays.asList(start.getCurrentHour(), start.getCurrentMinute(), end.getCurrentHour(), end.getCurrentMinute()));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.monitorEndNextDayInfoText).getVisibility());
        start.setCurrentHour(12);
        start.setCurrentMinute(0);
        end.setCurrentHour(23);
        end.setCurrentMinute(0);
        // 12:00 to 23:00 stays within one day, so the next-day hint is hidden.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.monitorEndNextDayInfoText).getVisibility());
        dialog.findViewById(R.id.buttonOkMonitorTimePicker).performClick();
        idle(300);
        assertEquals("12:00 PM", text(R.id.monitor_start_time_value_text));
        assertEquals("11:00 PM", text(R.id.monitor_end_time_value_text));
    }

    /** Monday to Saturday are bits 1 to 6 of activeDays and Sunday is bit 0, both ways. */
    @Test
    public void dayButtonsMapToDayBits() throws Exception {
        launch();
        show("FragmentThingsMonitors");
        row("Garage left open").findViewById(R.id.monitor_item_edit).performClick();
        idle(500);
        for (int id : new int[]{R.id.btnMonday, R.id.btnTuesday, R.id.btnWednesday, R.id.btnThursday, R.id.btnFriday, R.id.btnSaturday, R.id.btnSunday}) {
            // e1 starts with all seven days on, so activeDays is 127.
            assertTrue(((ToggleButton) view(id)).isChecked());
        }
        click(R.id.btnSunday);
        // Sunday off clears bit 0, giving 126. Saturday off then clears bit 6, giving 62. Sunday
        // back on gives 63, the value the hub must end up with.
        assertEquals(127 - 1, (int) edit().activeDays);
        click(R.id.btnSaturday);
        assertEquals(127 - 1 - 64, (int) edit().activeDays);
        click(R.id.btnSunday);
        click(R.id.btnContinue);
        waitFor(() -> hubMonitor("e1").get("activeDays").getAsInt() == 63, 10);
        waitFor(() -> rowNames().contains("Garage left open")
                && "Mo Tu We Th Fr Su".equals(text(row("Garage left open"), R.id.monitor_item_days)), 10);
    }

    // ---- helpers ----

    private String newSlot() {
        return activity.getString(R.string.monitor_item_new);
    }

    private MonitorData edit() {
        return AppState.getInstance().stores.monitorEditStore.editMonitorData;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private List<String> rowNames() {
        List<String> names = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.my_monitor_recycler_view);
        // When the list is not on screen the result is empty rather than an error, so waits can
        // keep polling.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.monitor_item_name));
        }
        return names;
    }

    private View row(String name) {
        RecyclerView list = view(R.id.my_monitor_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.monitor_item_name))) {
                return list.getChildAt(i);
            }
        }
        // Fails with the names that are shown, to make a missing row easy to see.
        throw new AssertionError("no row " + name + " in " + rowNames());
    }

    /** Sets the editor's time window through its dialog (the minute field holds a quarter index). */
    private void setTimes(int startHour, int startQuarter, int endHour, int endQuarter) {
        click(R.id.startStopTimeEditButtonTouchArea);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker start = dialog.findViewById(R.id.tpMonitorStart);
        TimePicker end = dialog.findViewById(R.id.tpMonitorEnd);
        start.setCurrentHour(startHour);
        start.setCurrentMinute(startQuarter);
        end.setCurrentHour(endHour);
        end.setCurrentMinute(endQuarter);
        dialog.findViewById(R.id.buttonOkMonitorTimePicker).performClick();
        idle(300);
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Taps Save, expects the error dialog, closes it and returns its message. */
    private String refusal() {
        // Keeps the previous dialog so that a stale dialog cannot pass as the new error.
        Dialog before = ShadowDialog.getLatestDialog();
        click(R.id.btnContinue);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != before && dialog.isShowing());
        String message = dialogText(R.id.dialog_message);
        dialog.findViewById(R.id.buttonOk).performClick();
        idle(100);
        return message;
    }

    /** The auto-action editor's row with the name, scrolled into view. */
    private View item(String name) {
        RecyclerView items = view(R.id.scr_recycler);
        for (int p = 0; p < items.getAdapter().getItemCount(); p++) {
            // A RecyclerView has children only for the rows it lays out, so each position is
            // scrolled into view before its visible children are searched.
            items.scrollToPosition(p);
            idle(100);
            for (int i = 0; i < items.getChildCount(); i++) {
                TextView itemName = items.getChildAt(i).findViewById(R.id.scene_item_name);
                if (itemName != null && name.equals(itemName.getText().toString())) {
                    return items.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no item " + name);
    }

    /** Includes the item in the auto action and switches its state. */
    private void include(String name) {
        View row = item(name);
        row.findViewById(R.id.scene_item_checkbox).performClick();
        row.findViewById(R.id.scene_item_state).performClick();
        idle(100);
    }

    /** Sends the stand-in a monitor as another device would. */
    private JsonObject hubMonitor(String id) {
        // Only reads: returns the monitor's object from the hub document, or null when the id is
        // absent, so waits can poll for both save and delete. Any failure while reading becomes an
        // AssertionError.
        try {
            JsonElement monitor = hub.document().getAsJsonObject("myMonitors").getAsJsonObject("monitors").get(id);
            return monitor == null ? null : monitor.getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
