/*
 * Drives the main activity through its header and checks which header blocks, tabs and toggles
 * show for each screen and system. Tests change the system in two ways: lambdas given to useSystem
 * edit the system document before launch, and hubSet changes it while the app runs, after which
 * waitFor polls until the header reacts. The private tap helper ties each navigation step to a
 * visibility check and a screen-tag wait, so a hidden button fails with its resource name rather
 * than a timeout. Demo runs build their own activity through startDemo instead of launch.
 */
package com.renrilin.advantage;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The header above every screen: tabs, blocks per screen and system, snackbar, upgrade bar, demo cycling. */
public class HeaderFragmentTest extends AppTestBase {

    /** Each tab the header shows opens its screen; a help tab toggles back to where it was opened. */
    @Test
    public void tabsAndHelpTogglesReachTheirScreens() throws Exception {
        // With ac2 removed and noOfAircons set to 1 to match, the myair tab shows the plain aircon
        // logo, where the default two-aircon system in headerFitsTheScreenAndSystem shows the plus
        // logo.
        useSystem(doc -> {
            doc.getAsJsonObject("aircons").remove("ac2");
            doc.getAsJsonObject("system").addProperty("noOfAircons", 1);
            doc.getAsJsonObject("system").addProperty("drawThingsTab", false);
        });
        launch();
        assertEquals(R.drawable.aircon_tab_logo, shadowOf(((ImageView) view(R.id.tab_myair)).getDrawable()).getCreatedFromResId());
        tap(R.id.tab_myair, "FragmentAircon");
        tap(R.id.Zones, "FragmentZones");
        // Tapping Help a second time returns to FragmentZones, the screen Help was opened from;
        // the lights and things help toggles below behave the same way with their setup screens.
        tap(R.id.Help, "FragmentAirconHelp");
        tap(R.id.Help, "FragmentZones");
        tap(R.id.Programs, "FragmentPrograms");
        tap(R.id.myair_monitors, "FragmentAirconMonitors");
        tap(R.id.SetUp, "FragmentAirconsSetup");
        tap(R.id.Aircon, "FragmentAircon");
        tap(R.id.tab_lights, "FragmentLights");
        tap(R.id.lights_summary, "FragmentLightsSummary");
        tap(R.id.lights_scenes, "FragmentLightsScenes");
        tap(R.id.lights_monitors, "FragmentLightsMonitors");
        tap(R.id.lights_setup, "FragmentLightsSetup");
        tap(R.id.lights_help, "FragmentLightsHelp");
        tap(R.id.lights_help, "FragmentLightsSetup");
        tap(R.id.lights_detail, "FragmentLights");
        // The things tab was hidden at start by drawThingsTab false; turning the flag on through
        // the hub must bring the tab in while the app runs, so the test polls for it before
        // tapping.
        hubSet(hub, "setSystem", "{\"drawThingsTab\":true}");
        waitFor(() -> view(R.id.tab_things).getVisibility() == View.VISIBLE, 20);
        tap(R.id.tab_things, "FragmentThingsSummary");
        tap(R.id.things_groups, "FragmentThings");
        tap(R.id.things_scenes, "FragmentThingsScenes");
        tap(R.id.things_monitors, "FragmentThingsMonitors");
        tap(R.id.things_setup, "FragmentThingsSetup");
        tap(R.id.things_help, "FragmentThingsHelp");
        tap(R.id.things_help, "FragmentThingsSetup");
        tap(R.id.things_summary, "FragmentThingsSummary");
        // With no demoMode preference set, a long press on the things tab leaves the demo state at
        // 0; longPressOnADemoDeviceStepsTheDemoSystem covers the demo case.
        view(R.id.tab_things).performLongClick();
        idle(300);
        assertEquals(0, ActiveFragmentHelper.getDemoState(activity));
        // The apps screen's tag is the literal text FRAGMENT_TAG_APPS_TAB_PACKAGE, unlike the
        // class-named tags of the other screens.
        tap(R.id.tab_apps, "FRAGMENT_TAG_APPS_TAB_PACKAGE");
    }

    /** The header block and tabs follow the screen and the system (here two aircons, things and lights). */
    @Test
    public void headerFitsTheScreenAndSystem() throws Exception {
        // The default system starts on the things summary, so only the things block is up and its
        // summary toggle is the checked one.
        launch();
        assertShown(R.id.header_things, R.id.things_groups, R.id.things_setup);
        assertHidden(R.id.header_aircon, R.id.header_lights);
        assertTrue(((ToggleButton) view(R.id.things_summary)).isChecked());
        assertEquals(R.drawable.myair_plus_logo, shadowOf(((ImageView) view(R.id.tab_myair)).getDrawable()).getCreatedFromResId());
        // On lights only the detail toggle shows for this system; summary, scenes and monitors are
        // hidden.
        show("FragmentLights");
        assertShown(R.id.header_lights, R.id.lights_detail);
        assertHidden(R.id.header_things, R.id.lights_summary, R.id.lights_scenes, R.id.lights_monitors);
        show("FragmentAircon");
        // For this system Programs and monitors are hidden on the aircon block, while in the
        // single-aircon system of the first test both are tapped, so their visibility follows the
        // system.
        assertShown(R.id.header_aircon, R.id.Summary, R.id.Aircon, R.id.Zones, R.id.SetUp);
        assertHidden(R.id.header_lights, R.id.Programs, R.id.myair_monitors);
        assertTrue(((ToggleButton) view(R.id.Aircon)).isChecked());
        // The multiple-aircon screen swaps the aircon block for the header variant without
        // buttons.
        show("FragmentMultipleAircon");
        assertShown(R.id.header_aircon_no_buttons);
        assertHidden(R.id.header_aircon);
        // The apps screen keeps the header frame but none of the per-system blocks.
        show("FRAGMENT_TAG_APPS_TAB_PACKAGE");
        assertShown(R.id.header_layout);
        assertHidden(R.id.header_aircon, R.id.header_aircon_no_buttons, R.id.header_lights, R.id.header_things);
        // The upgrade instructions screen hides the whole header, upgrade bar included.
        show("FragmentUpgradeInstructions");
        assertHidden(R.id.header_layout, R.id.upgrade_bar);
        show("FragmentThingsSummary");
        // Turning off hasThings and hasSensors while running hides the groups and setup toggles
        // but keeps scenes and monitors.
        hubSet(hub, "setSystem", "{\"hasThings\":false,\"hasSensors\":false}");
        waitFor(() -> view(R.id.things_groups).getVisibility() == View.GONE, 20);
        assertHidden(R.id.things_setup);
        assertShown(R.id.things_scenes, R.id.things_monitors);
    }

    /** A system that sends no lights-tab flag: the header leaves the lights tab out, and the garage-door summary and the programs list draw. */
    @Test
    public void aSystemWithoutTheLightsTabFlagIsShown() throws Exception {
        // The edit drops the lights-tab flag, thing t2 together with the entry at index 1 of group
        // m1's itemsOrder, and the whole mySensors block.
        useSystem(doc -> {
            doc.getAsJsonObject("system").remove("drawLightsTab");
            doc.getAsJsonObject("myThings").getAsJsonObject("things").remove("t2");
            doc.getAsJsonObject("myThings").getAsJsonObject("groups").getAsJsonObject("m1").getAsJsonArray("itemsOrder").remove(1);
            doc.remove("mySensors");
        });
        launch();
        assertEquals("FragmentThingsSummary", screen());
        assertShown(R.id.tab_myair, R.id.tab_things, R.id.header_things);
        assertHidden(R.id.tab_lights);
        // Clearing drawThingsTab as well must take the things tab away while the app runs.
        hubSet(hub, "setSystem", "{\"drawThingsTab\":false}");
        waitFor(() -> !view(R.id.tab_things).isShown(), 20);
        // FragmentPrograms must still draw its list for this trimmed system.
        show("FragmentPrograms");
        assertShown(R.id.recycler_view_lights_scenes);
    }

    /** Undo on the snackbar of a scene run sends the undo scene, and the hub puts back what the scene changed; a message hides after 10 s. */
    @Test
    public void undoOnTheSnackbarUndoesTheScene() throws Exception {
        // s2 is marked favourite before launch so that the first scene button, light_scene_1, runs
        // it.
        ActiveFragmentHelper.toggleFavouriteScene(RuntimeEnvironment.getApplication(), "s2");
        launch();
        view(R.id.light_scene_1).findViewById(R.id.light_scene_button).performClick();
        // The scene's effect is read from the hub's own document: ac2 goes off.
        waitFor(() -> ac2State().equals("off"), 10);
        assertShown(R.id.snack_bar);
        assertTrue(((TextView) view(R.id.snackbar_text_long_message)).getText().toString().startsWith("Running scene - MyGoodbye"));
        click(R.id.undo_button);
        // Undo must reach the hub as a request naming s0, after which the hub puts ac2 back on and
        // the snackbar is gone.
        waitForRequest("s0");
        waitFor(() -> ac2State().equals("on"), 10);
        assertHidden(R.id.snack_bar);
        // A plain message stays about 10 s: still shown after 9.5 s, hidden after 10.5 s.
        activity.showSnackBar("Saved");
        idle(9500);
        assertShown(R.id.snack_bar);
        idle(1000);
        assertHidden(R.id.snack_bar);
    }

    /** A newer version of this app in the hub's app data shows the upgrade bar within a poll, the hub's data unchanged; its button leads to the update; a forced one holds the lights. */
    @Test
    public void upgradeBarShowsANewerAppVersion() throws Exception {
        // The app entry is keyed by the package com.renrilin.advantage.myair5; forceUpdate true is
        // what later turns the lights tab into FragmentUpdateScreen.
        useSystem(doc -> {
            JsonObject app = new JsonObject();
            app.addProperty("version", 1000);
            app.addProperty("forceUpdate", true);
            doc.getAsJsonObject("appsStatus").getAsJsonObject("apps").add("com.renrilin.advantage.myair5", app);
        });
        launch();
        // The bar comes only after a poll, so the test waits for it instead of checking right
        // after launch.
        waitFor(() -> view(R.id.upgrade_bar).getVisibility() == View.VISIBLE, 15);
        assertEquals(activity.getString(R.string.upgrade_myplace_phone), ((TextView) view(R.id.upgrade_text)).getText().toString());
        assertEquals(activity.getString(R.string.playStoreString), ((TextView) view(R.id.upgrade_aaservice)).getText().toString());
        // With no store package installed the button leads to the app's own instructions,
        // scr_upgrade_update3, as in upgradeButtonOnPhoneOpensStoreOrInstructions.
        tap(R.id.upgrade_aaservice, "FragmentUpgradeInstructions");
        assertEquals(activity.getString(R.string.scr_upgrade_update3), ((TextView) view(R.id.scr_text)).getText().toString());
        show("FragmentThingsSummary");
        // Under a forced update the lights tab opens the update screen instead of FragmentLights.
        tap(R.id.tab_lights, "FragmentUpdateScreen");
    }

    /** On a demo device a long press steps the one stored demo step, which the next start also loads. */
    @Test
    public void longPressOnADemoDeviceStepsTheDemoSystem() {
        // commit writes demoMode into the device preferences before the activity is built and
        // reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("device", 0).edit().putBoolean("demoMode", true).commit();
        startDemo();
        assertEquals(1, AppState.getInstance().data.aircons.size());
        // In demo mode the same long press moves the stored step to 10: the loaded system now has
        // no aircons and three things, and the aircon tab is hidden.
        view(R.id.tab_things).performLongClick();
        idle(500);
        assertEquals(10, ActiveFragmentHelper.getDemoState(activity));
        assertEquals(0, AppState.getInstance().data.aircons.size());
        assertEquals(3, AppState.getInstance().data.myThings.things.size());
        assertHidden(R.id.tab_myair);
        // Destroying the activity and resetting AppState drops the in-memory system, so what the
        // next start shows must come from the stored step: still no aircons, and six lights.
        controller.pause().stop().destroy();
        AppState.reset();
        startDemo();
        assertEquals(0, AppState.getInstance().data.aircons.size());
        assertEquals(6, AppState.getInstance().data.myLights.lights.size());
    }

    /**
     * Builds and sets up ActivityMain itself, waits for the things summary that both demo starts
     * here open on, then idles 300 more before the test touches the header.
     */
    private void startDemo() {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        waitFor(() -> "FragmentThingsSummary".equals(screen()), 10);
        idle(300);
    }

    /**
     * Wraps the checked exception of document(), and any missing key on the path to info.state, in
     * an AssertionError so the call fits inside a waitFor condition.
     */
    private String ac2State() {
        try {
            return hub.document().getAsJsonObject("aircons").getAsJsonObject("ac2").getAsJsonObject("info").get("state").getAsString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Asserts the button is shown before clicking, waits for the screen tag to equal screen, then
     * idles 150 more before the next step.
     */
    private void tap(int tab, String screen) {
        assertShown(tab);
        click(tab);
        waitFor(() -> screen.equals(screen()), 5);
        idle(150);
    }

    /**
     * isShown needs the view and every ancestor visible, so a toggle inside a hidden block fails
     * here; the message is the resource entry name.
     */
    private void assertShown(int... ids) {
        for (int id : ids) {
            assertTrue(activity.getResources().getResourceEntryName(id), view(id).isShown());
        }
    }

    /**
     * A view counts as hidden when it or any ancestor is not visible, so a visible toggle inside a
     * hidden block passes here.
     */
    private void assertHidden(int... ids) {
        for (int id : ids) {
            assertTrue(activity.getResources().getResourceEntryName(id), !view(id).isShown());
        }
    }
}
