/*
 * Drives ActivityMain through its three ways of changing screen (the direct switcher, finger
 * swipes on the swipe area and the back key) and checks which screen tag ends up current. Most
 * cases go through check, which shows a start screen with the base class's show, makes one
 * gesture, then compares the current tag or looks for a home intent. Several tests first reshape
 * the hub's system document with useSystem or hubSet. The swipe and back maps depend on the number
 * of aircons, on whether the things tab is drawn and on which build is running.
 */
package com.renrilin.advantage;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ActivityMain's screen switcher, its swipe map (SwipeView → SwipeNavigator) and its back-key map. */
public class ActivityMainNavigationTest extends AppTestBase {

    /** A change within 100 ms of the last waits and replaces it; the argument, header, analytics and help flags follow. */
    @Test
    public void switcherThrottlesAndHandsOnTheScreen() {
        launch();
        // Both help flags are set true so that the next screen change can be seen clearing them.
        ActivityMain.sceneTimeShown.set(true);
        ActivityMain.monitorEditShown.set(true);
        List<FirebaseAnalytics.LoggedEvent> events = FirebaseAnalytics.getInstance(activity).getLoggedEvents();
        idle(150);
        // The two calls come with no idle between them, so the rename screen arrives inside the
        // 100 ms window and replaces the lights screen, which is never shown.
        activity.showFragment("FragmentLights", 0);
        activity.showFragmentWithArg("FragmentThingsRenameSingleThing", 0, "t2");
        // The flags are already false straight after the calls, before either change has reached
        // the screen.
        assertFalse(ActivityMain.sceneTimeShown.get() || ActivityMain.monitorEditShown.get());
        // After 50 ms the held change has not run yet, so the start screen is still current.
        idle(50);
        assertEquals("FragmentThingsSummary", screen());
        idle(150);
        assertEquals("FragmentThingsRenameSingleThing", screen());
        // The "t2" argument reaches the rename screen, whose name field is filled from that thing.
        assertEquals("Living blind", ((EditText) view(R.id.editName)).getText().toString());
        // The header follows the new screen: its things_setup toggle is on.
        assertTrue(((ToggleButton) view(R.id.things_setup)).isChecked());
        // Only events logged since the snapshot are kept, so the launch's own events don't count.
        // Exactly one event means the replaced lights screen logged nothing.
        List<FirebaseAnalytics.LoggedEvent> logged = FirebaseAnalytics.getInstance(activity).getLoggedEvents()
                .subList(events.size(), FirebaseAnalytics.getInstance(activity).getLoggedEvents().size());
        assertEquals(1, logged.size());
        assertEquals("view_item", logged.get(0).name);
        assertEquals("FragmentThingsRenameSingleThing", logged.get(0).params.getString("content_id"));
        // The test expects "Phone" for this ordinary launch, which goes through launch rather than
        // launchWallPanel.
        assertEquals("Phone", logged.get(0).params.getString("content_type"));
        // Unlike the changes above, showing the multiple-aircon screen leaves its own help flag
        // set.
        ActivityMain.multipleAirconShown.set(true);
        show("FragmentMultipleAircon");
        assertTrue(ActivityMain.multipleAirconShown.get());
    }

    /** A finger swipe moves to the neighbouring tab; a screen the map refuses stays. */
    @Test
    public void swipeMovesBetweenTheSectionTabs() throws Exception {
        launch();
        // The app starts on FragmentThingsSummary. One swipe to the left (next) leads to
        // FragmentThings and one to the right comes back.
        swipe(true);
        assertEquals("FragmentThings", screen());
        swipe(false);
        assertEquals("FragmentThingsSummary", screen());
        // A second swipe to the right from the summary leads to FragmentThingsSetup.
        swipe(false);
        assertEquals("FragmentThingsSetup", screen());
        // With two aircons the section runs aircon, zones, aircon setup. Programs and the
        // multiple-aircon screen refuse the swipe and stay put.
        check("FragmentAircon", "next", "FragmentZones");
        check("FragmentZones", "next", "FragmentAirconsSetup");
        check("FragmentPrograms", "next", "FragmentPrograms");
        check("FragmentMultipleAircon", "prev", "FragmentMultipleAircon");
        // two aircons without the things tab: aircon setup and zones swipe to each other
        hubSet(hub, "setSystem", "{\"drawThingsTab\":false}");
        // The change reaches the app on another thread, so the test waits until AppState reports
        // the tab gone before reading the map again.
        waitFor(() -> !AppState.getInstance().data.system.drawThingsTab, 20);
        check("FragmentZones", "next", "FragmentAirconsSetup");
        check("FragmentAirconsSetup", "prev", "FragmentZones");
    }

    /** Back goes to the parent screen, or home from a top screen; the drawer goes to its first page first. */
    @Test
    public void backKeyGoesToParentOrHome() {
        launch();
        // A sub-screen's back leads to its parent. With two aircons FragmentAircon is not a top
        // screen: its parent is FragmentMultipleAircon, while the things summary is top and sends
        // the app home.
        check("FragmentThings", "back", "FragmentThingsSummary");
        check("FragmentThingsSummary", "back", "home");
        check("FragmentZones", "back", "FragmentAircon");
        check("FragmentAircon", "back", "FragmentMultipleAircon");
        check("FragmentThingsRenameSingleThing", "back", "FragmentThingsRename");
        // Opening the apps tab and then the drawer's settings page puts the drawer on a page other
        // than its first.
        click(R.id.tab_apps);
        click(R.id.app_drawer_settings);
        // Back from the settings page returns to the drawer's first page and keeps the drawer
        // toggle on, rather than leaving the tab.
        back();
        assertEquals("FRAGMENT_TAG_APPS_TAB_PACKAGE", screen());
        assertTrue(((ToggleButton) view(R.id.app_drawer)).isChecked());
        // A second back from that first page goes home.
        check("FRAGMENT_TAG_APPS_TAB_PACKAGE", "back", "home");
    }

    /** The maps with one aircon and the things tab but no things or sensors; a moving list item holds swipes. */
    @Test
    public void mapsForOneAirconWithoutThings() throws Exception {
        // The edit goes into a new HubStandIn before launch, so the app starts with one aircon and
        // no things or sensors.
        useSystem(doc -> {
            doc.getAsJsonObject("aircons").remove("ac2");
            JsonObject system = doc.getAsJsonObject("system");
            system.addProperty("noOfAircons", 1);
            system.addProperty("hasThings", false);
            system.addProperty("hasSensors", false);
        });
        launch();
        // With these flags the things section runs monitors, summary, scenes: summary's next is
        // scenes, its previous is monitors, and monitors' next returns to summary.
        check("FragmentThingsSummary", "next", "FragmentThingsScenes");
        check("FragmentThingsSummary", "prev", "FragmentThingsMonitors");
        check("FragmentThingsMonitors", "next", "FragmentThingsSummary");
        check("FragmentThingsScenes", "back", "FragmentThingsSummary");
        // With one aircon FragmentAircon is a top screen and back goes home, unlike the two-aircon
        // case.
        check("FragmentAircon", "back", "home");
        check("FragmentZones", "next", "FragmentAirconsSetup");
        // Programs sits between zones and aircon monitors here, and aircon monitors leads on to
        // aircon setup.
        check("FragmentPrograms", "next", "FragmentAirconMonitors");
        check("FragmentPrograms", "prev", "FragmentZones");
        check("FragmentAirconMonitors", "next", "FragmentAirconsSetup");
        check("FragmentAirconMonitors", "back", "FragmentPrograms");
        check("FragmentAirconsSetup", "prev", "FragmentZones");
        // setSwipeEnabled is a static call, so its state outlives this test unless it is set back.
        // While it is true, the swipe from FragmentAircon stays put.
        SwipeView.setSwipeEnabled(true);
        check("FragmentAircon", "next", "FragmentAircon");
        SwipeView.setSwipeEnabled(false);
        // Once it is false, the same swipe reaches FragmentZones again.
        check("FragmentAircon", "next", "FragmentZones");
    }

    /** The maps with one aircon and lights but no things tab (the hub leaves the flag out), then with lights only. */
    @Test
    public void mapsForAirconAndLightsThenLightsOnly() throws Exception {
        // Removing drawThingsTab altogether, rather than setting it false, checks that a missing
        // flag also hides the things tab.
        useSystem(doc -> {
            doc.getAsJsonObject("aircons").remove("ac2");
            doc.getAsJsonObject("system").addProperty("noOfAircons", 1);
            doc.getAsJsonObject("system").remove("drawThingsTab");
        });
        launch();
        // In the lights section, lights' next is scenes, and setup's previous and back are both
        // monitors.
        check("FragmentLights", "next", "FragmentLightsScenes");
        check("FragmentLightsSetup", "prev", "FragmentLightsMonitors");
        check("FragmentLightsSetup", "back", "FragmentLightsMonitors");
        check("FragmentLights", "back", "home");
        // Without the things tab, zones' next is programs.
        check("FragmentZones", "next", "FragmentPrograms");
        check("FragmentAirconsSetup", "prev", "FragmentAirconMonitors");
        check("FragmentAirconsSetup", "back", "FragmentAirconMonitors");
        // With aircons off only lights remain. The summary then becomes the top screen: setup's
        // next and lights' previous and back all lead to FragmentLightsSummary, whose back goes
        // home.
        hubSet(hub, "setSystem", "{\"hasAircons\":false}");
        waitFor(() -> !AppState.getInstance().data.system.hasAircons, 20);
        check("FragmentLightsSetup", "next", "FragmentLightsSummary");
        check("FragmentLights", "prev", "FragmentLightsSummary");
        check("FragmentLights", "back", "FragmentLightsSummary");
        check("FragmentLightsSummary", "back", "home");
    }

    /** A build without full aircon control (MyPlus) has no aircon page: zones is the top of the aircon section. */
    @Test
    public void mapsWithoutFullAirconControl() throws Exception {
        launch();
        // packageName is a private static AtomicReference reached through reflection. Because it
        // is static it is put back in finally even when a check fails, or later tests would run as
        // the MyPlus build.
        Field packageName = ActivityMain.class.getDeclaredField("packageName");
        packageName.setAccessible(true);
        @SuppressWarnings("unchecked")
        AtomicReference<String> build = (AtomicReference<String>) packageName.get(null);
        String own = build.get();
        build.set("com.renrilin.advantage.myplus");
        try {
            check("FragmentZones", "back", "home");
            check("FragmentZones", "prev", "FragmentAirconsSetup");
            check("FragmentAirconsSetup", "next", "FragmentZones");
        } finally {
            build.set(own);
        }
    }

    /** Shows a screen, makes the gesture and checks where it leads ("home": the home screen was sent to front). */
    private void check(String from, String gesture, String to) {
        show(from);
        // Intents started earlier, by launch or by show, are drained first, so a stale home intent
        // can't pass the home check.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            continue;
        }
        if (gesture.equals("back")) {
            back();
        } else {
            swipe(gesture.equals("next"));
        }
        // The screen and gesture go into each assertion's message, e.g. "FragmentZones next", to
        // name the failing step.
        String where = from + " " + gesture;
        if (to.equals("home")) {
            // For "home" the screen itself stays on from; the home screen is reached through an
            // intent with CATEGORY_HOME.
            assertEquals(where, from, screen());
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertTrue(where, started != null && started.hasCategory(Intent.CATEGORY_HOME));
        } else {
            assertEquals(where, to, screen());
        }
    }
}
