/*
 * Exercises the scene editor's aircon rows by tapping their controls, saving with Continue, and
 * then reading back the scene the hub stores, so each assertion checks the JSON the rows produced
 * rather than the views. Both tests follow the same order: change the system data before launch if
 * needed, open the lights-and-scenes screen, start a new scene, tick a row before using its
 * controls, and save.
 */
package com.renrilin.advantage.scenes;

import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.renrilin.advantage.lights.ScenesTestBase;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ViewHolderAirconInEditSceneTest extends ScenesTestBase {

    /** The aircon rows of the editor set what the scene does with each aircon; an aircon off keeps only its state. */
    @Test
    public void airconRowsSetWhatTheSceneSends() throws Exception {
        launch();
        show("FragmentLightsScenes");
        newScene(R.id.myairCheckboxTouchAreaSceneTabsSelection);
        View ac1 = row("ac1");
        tap(ac1, R.id.title_checkbox_extended_touch_area);
        tap(ac1, R.id.airconOn);
        tap(ac1, R.id.mode_heating);
        ((ViewGroup) ac1.findViewById(R.id.fanSpeed)).getChildAt(2).performClick();
        tap(ac1, R.id.buttonTempPlus);  // myZone is zone 1: its set temperature goes up
        tap(ac1.findViewById(R.id.zone_3), R.id.zoneButtonTouchArea);
        tap(ac1.findViewById(R.id.zone_2), R.id.touchAreaZoneMinusButton);

        View ac2 = row("ac2");
        tap(ac2, R.id.title_checkbox_extended_touch_area);
        tap(ac2, R.id.airconOn);

        click(R.id.btnContinue);
        // The new scene is expected under id s10002, and the predicate passes as soon as the hub
        // holds it; everything after this checks that scene's aircons object.
        JsonObject aircons = awaitScene("s10002", s -> s != null).getAsJsonObject("aircons");
        JsonObject info = aircons.getAsJsonObject("ac1").getAsJsonObject("info");
        assertEquals("on", info.get("state").getAsString());
        assertEquals("heat", info.get("mode").getAsString());
        assertEquals("high", info.get("fan").getAsString());
        JsonObject zones = aircons.getAsJsonObject("ac1").getAsJsonObject("zones");
        // Each zone reflects one tap above: the plus tap lands on z01 because it is myZone, the
        // minus tap on z02, and the tap on zone 3's button opens it.
        assertEquals(25, zones.getAsJsonObject("z01").get("setTemp").getAsInt());
        assertEquals(22, zones.getAsJsonObject("z02").get("setTemp").getAsInt());
        assertEquals("open", zones.getAsJsonObject("z03").get("state").getAsString());

        JsonObject off = aircons.getAsJsonObject("ac2");
        assertEquals("off", off.getAsJsonObject("info").get("state").getAsString());
        // An aircon saved as off carries its state alone, with neither mode nor zones sent for it.
        assertFalse(off.getAsJsonObject("info").has("mode"));
        assertFalse(off.has("zones"));
    }

    /** Rows of aircons that lack a myZone, a mode or a myZone set temperature, and of an aircon gone from the hub's data, still draw and edit. */
    @Test
    public void airconRowsBearMissingValues() throws Exception {
        // The document is changed before launch, so the app starts without ac1's z01 set
        // temperature and without ac2's myZone, mode and auto-mode set mode.
        useSystem(doc -> {
            JsonObject aircons = doc.getAsJsonObject("aircons");
            aircons.getAsJsonObject("ac1").getAsJsonObject("zones").getAsJsonObject("z01").remove("setTemp");
            JsonObject info = aircons.getAsJsonObject("ac2").getAsJsonObject("info");
            info.remove("myZone");
            info.remove("mode");
            info.remove("myAutoModeCurrentSetMode");
        });
        launch();
        show("FragmentLightsScenes");
        newScene(R.id.myairCheckboxTouchAreaSceneTabsSelection);
        View ac2 = row("ac2");
        tap(ac2, R.id.title_checkbox_extended_touch_area);
        // Even with no mode in its data, ac2 takes the cooling choice, which the scene sends as
        // "cool".
        tap(ac2, R.id.mode_cooling);
        View ac1 = row("ac1");
        tap(ac1, R.id.title_checkbox_extended_touch_area);
        tap(ac1, R.id.airconOn);
        // ac1 leaves the app's data only after its row is drawn and ticked, so the fan and mode
        // taps that follow act on a row whose aircon is gone. The map is changed while holding the
        // lock on AppState.class.
        synchronized (AppState.class) {
            AppState.getInstance().data.aircons.remove("ac1");
        }
        ((ViewGroup) ac1.findViewById(R.id.fanSpeed)).getChildAt(3).performClick();
        tap(ac1, R.id.mode_heating);

        click(R.id.btnContinue);
        JsonObject aircons = awaitScene("s10002", s -> s != null).getAsJsonObject("aircons");
        assertEquals("cool", aircons.getAsJsonObject("ac2").getAsJsonObject("info").get("mode").getAsString());
        JsonObject info = aircons.getAsJsonObject("ac1").getAsJsonObject("info");
        assertEquals("heat", info.get("mode").getAsString());
        assertEquals("auto", info.get("fan").getAsString());
    }
}
