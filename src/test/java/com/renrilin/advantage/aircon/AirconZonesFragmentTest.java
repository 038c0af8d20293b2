package com.renrilin.advantage.aircon;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.vams.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AirconZonesFragmentTest extends AirconTestBase {

    /**
     * The zone_N view ids mark whole rows; the helpers below look up controls inside one row.
     */
    private View row(int zoneRowId) {
        return view(zoneRowId);
    }

    private void tap(int zoneRowId, int id) {
        row(zoneRowId).findViewById(id).performClick();
        idle(300);
    }

    private String shown(int zoneRowId, int id) {
        return ((TextView) row(zoneRowId).findViewById(id)).getText().toString();
    }

    /** Zone −/+, open/close, MyZone, motion sensor and fresh air reach the hub; the rows show what is read back. */
    @Test
    public void zoneControlsReachHubAndRowsFollow() throws Exception {
        launch();
        show("FragmentZones");
        assertEquals("Kitchen", shown(R.id.zone_2, R.id.zonenametxt));
        // A positive width shows the row has been laid out, so clicks on its touch areas take
        // effect.
        assertTrue(row(R.id.zone_2).findViewById(R.id.zoneButtonTouchArea).getWidth() > 0);
        assertEquals("23°", shown(R.id.zone_2, R.id.zoneTemp));
        assertEquals("24°", shown(R.id.zone_2, R.id.measuredTemp));
        // Zone 2 uses a temperature sensor, so + moves its set temperature one degree, from 23 to
        // 24.
        tap(R.id.zone_2, R.id.touchAreaZonePlusButton);
        waitForDoc(() -> zone("ac1", "z02").get("setTemp").getAsDouble() == 24.0);
        assertEquals("24°", shown(R.id.zone_2, R.id.zoneTemp));
        // a closed zone opens on +, then steps its percentage
        assertEquals("off", shown(R.id.zone_3, R.id.zoneTemp));
        // Zone 3 is closed and shows "off"; + opens it at 50%, and − then lowers it by 5, to 45%.
        tap(R.id.zone_3, R.id.touchAreaZonePlusButton);
        waitForDoc(() -> zone("ac1", "z03").get("state").getAsString().equals("open"));
        assertEquals("50%", shown(R.id.zone_3, R.id.zoneTemp));
        tap(R.id.zone_3, R.id.touchAreaZoneMinusButton);
        waitForDoc(() -> zone("ac1", "z03").get("value").getAsInt() == 45);
        assertEquals("45%", shown(R.id.zone_3, R.id.zoneTemp));
        // Tapping the zone's main area closes an open zone.
        tap(R.id.zone_3, R.id.zoneButtonTouchArea);
        waitForDoc(() -> zone("ac1", "z03").get("state").getAsString().equals("close"));
        assertEquals("off", shown(R.id.zone_3, R.id.zoneTemp));
        tap(R.id.zone_2, R.id.myzone);
        waitForDoc(() -> info("ac1").get("myZone").getAsInt() == 2);
        assertEquals(View.VISIBLE, row(R.id.zone_2).findViewById(R.id.imgMyZoneIcon).getVisibility());
        // Only one row shows the MyZone icon; moving MyZone to 2 hides it on zone 1.
        assertEquals(View.GONE, row(R.id.zone_1).findViewById(R.id.imgMyZoneIcon).getVisibility());
        assertEquals(View.VISIBLE, row(R.id.zone_1).findViewById(R.id.motionsensor).getVisibility());
        tap(R.id.zone_1, R.id.motionsensor);
        waitForDoc(() -> zone("ac1", "z01").get("motionConfig").getAsInt() == 1);

        // fresh air on the second aircon
        assertEquals(View.GONE, view(R.id.layoutFreshAir).getVisibility());
        show("FragmentMultipleAircon");
        ListView list = view(R.id.scr_list);
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle(500);
        show("FragmentZones");
        assertEquals("Upstairs", text(R.id.txtAirconName));
        assertEquals("Fresh air is off", text(R.id.txtFreshAirDesc));
        click(R.id.btnFreshAir);
        waitForDoc(() -> info("ac2").get("freshAirStatus").getAsString().equals("on"));
        assertEquals("ON", text(R.id.btnFreshAir));
        assertEquals("Fresh air is on: using outside air", text(R.id.txtFreshAirDesc));
    }

    /** Quiet Night, climate control and MyAuto stop zone changes with a dialog; zone warnings open theirs. */
    @Test
    public void guardsShowDialogsInsteadOfCommands() throws Exception {
        launch();
        show("FragmentZones");
        // The Quiet Night guard asks before a zone change.
        hubSet("{\"ac1\":{\"info\":{\"state\":\"on\",\"quietNightModeEnabled\":true,\"quietNightModeIsRunning\":true}}}");
        tap(R.id.zone_2, R.id.touchAreaZoneMinusButton);
        assertTrue(dialogText().contains("Quiet night mode is active. Exit from this mode?"));
        clickInDialog(R.id.deleteYes);
        waitForDoc(() -> !info("ac1").get("quietNightModeEnabled").getAsBoolean());
        // After Yes, Quiet Night is off, but the − tap that raised the dialog is not applied: z02
        // stays at 23.
        assertEquals(23.0, zone("ac1", "z02").get("setTemp").getAsDouble(), 0);

        hubSet("{\"ac1\":{\"info\":{\"climateControlModeIsRunning\":true}}}");
        tap(R.id.zone_2, R.id.myzone);
        // The title matches up to the first '|', so only the dialog's title is checked.
        assertTrue(dialogText().startsWith("Climate control mode is active|"));
        clickInDialog(R.id.buttonOK);

        hubSet("{\"ac1\":{\"info\":{\"climateControlModeIsRunning\":false,\"myAutoModeEnabled\":true,\"mode\":\"myauto\"}}}");
        tap(R.id.zone_2, R.id.touchAreaZonePlusButton);
        assertTrue(dialogText().startsWith("Auto mode is active|"));
        clickInDialog(R.id.buttonOK);
        // MyAuto leaves a zone without a sensor to the user
        tap(R.id.zone_3, R.id.touchAreaZonePlusButton);
        waitForDoc(() -> zone("ac1", "z03").get("state").getAsString().equals("open"));
        assertEquals(1, info("ac1").get("myZone").getAsInt());
        assertEquals(23.0, zone("ac1", "z02").get("setTemp").getAsDouble(), 0);

        // Zone errors 1 and 2 appear as the AA88 sensor clash and the AA85 low battery dialogs
        // checked below.
        hubSet("{\"ac1\":{\"zones\":{\"z02\":{\"error\":1},\"z01\":{\"error\":2}}}}");
        assertEquals(View.VISIBLE, row(R.id.zone_2).findViewById(R.id.warninglayout).getVisibility());
        // Clears the dialog record so the count below covers only the two taps.
        ShadowDialog.reset();
        // a quick double tap opens one dialog
        row(R.id.zone_2).findViewById(R.id.warninglayout).performClick();
        tap(R.id.zone_2, R.id.warninglayout);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Temperature sensor clash|Error AA88 - two sensors are set to the same zone. Check the zone sensors.|OK|",
                dialogText());
        clickInDialog(R.id.buttonOK);
        tap(R.id.zone_1, R.id.warninglayout);
        assertTrue(dialogText().startsWith("Low battery|Error AA85 - "));
    }

    /** Zone10e+ builds switch the aircon and its MyTimer from the zones screen's power row. */
    @Test
    @SuppressWarnings("unchecked")
    public void zone10PowerRowAndTimer() throws Exception {
        launch();
        // packageName is a private static AtomicReference, so it is set through reflection to make
        // the zones screen take the Zone10e+ layout.
        Field packageName = ActivityMain.class.getDeclaredField("packageName");
        packageName.setAccessible(true);
        ((AtomicReference<String>) packageName.get(null)).set("com.renrilin.advantage.zone10");
        show("FragmentZones");
        assertEquals(View.VISIBLE, view(R.id.layoutPowerControlZone10ePlus).getVisibility());
        // In this layout zone 1's row is hidden while zone 3's stays visible.
        assertEquals(View.GONE, view(R.id.zone_1).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.zone_3).getVisibility());
        click(R.id.btnZone10ePlusAirconOn);
        waitForDoc(() -> info("ac1").get("state").getAsString().equals("on"));
        assertEquals("ON", text(R.id.btnZone10ePlusAirconOn));
        click(R.id.btnMyStartTimerZone10ePlus);
        waitForDoc(() -> info("ac1").get("countDownToOff").getAsInt() == 30);
        assertEquals("Off in 0:30", text(R.id.btnMyToggleTimerZone10ePlus));
        click(R.id.btnMyTimerOffZone10ePlus);
        waitForDoc(() -> info("ac1").get("countDownToOff").getAsInt() == 0);
        assertEquals("MyTimer", text(R.id.btnMyToggleTimerZone10ePlus));
    }
}
