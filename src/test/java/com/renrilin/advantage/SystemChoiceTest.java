package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Several systems, an incompatible or failing system, and the checks and status steps they rest on. */
public class SystemChoiceTest extends AppTestBase {

    @Before
    public void dropEarlierAnswers() {
        dropLateAnswers();
    }

    @After
    public void settleAndClear() {
        // Settling comes first so that work still queued from the test finishes before the static
        // flag below is reset, and cannot set it again afterwards.
        settle();
        ActivityMain.incompatibleSystem.set(false);
    }

    private static final String EXPIRED = "{\"ac1\":{\"info\":{\"activationCodeStatus\":\"expired\"}}}";
    private static final String AA4 = "{\"ac1\":{\"info\":{\"airconErrorCode\":\"AA4\"}}}";

    /**
     * The hub answers one system and the cloud another; once the app has met both (its first
     * start), a start lists them; the one chosen stays in use, polled where it was found.
     */
    @Test
    public void severalSystemsAreListedAndTheChosenOneIsUsed() throws Exception {
        HubStandIn cloud = new HubStandIn();
        try {
            hubSet(hub, "setSystem", "{\"name\":\"Probe Villa\"}");
            hubSet(cloud, "setSystem", "{\"name\":\"Beach Shack\"}");
            System.setProperty("hub.address", "127.0.0.1:" + hub.port);
            // The cloud address carries a "/cloud" path prefix, which is why the wait below looks
            // for "GET /cloud/getSystemData" on that server.
            System.setProperty("cloud.address", "127.0.0.1:" + cloud.port + "/cloud");
            controller = Robolectric.buildActivity(ActivityMain.class).setup();
            activity = controller.get();
            // Both systems must have been fetched once before the restart, because the list screen
            // only appears once the app has met both.
            waitFor(() -> hub.requested("GET /getSystemData") && cloud.requested("GET /cloud/getSystemData"), 20);
            settle();
            // A full pause-to-resume cycle makes the activity go through its start logic again,
            // which is when the list of systems is offered.
            controller.pause().stop().restart().start().resume();
            assertEquals("FragmentMultipleSystems", screen());
            ListView list = view(R.id.scr_list);
            waitFor(() -> list.getCount() == 2, 20);
            // The list order is not fixed, so the test finds which row holds "Beach Shack" and
            // expects "Probe Villa" in the other.
            int beach = list.getItemAtPosition(0).equals("Beach Shack") ? 0 : 1;
            assertEquals("Probe Villa", list.getItemAtPosition(1 - beach));
            // Status 0 while the choice is pending; choosing a system below moves it to 1.
            assertEquals(0, AppState.appStatus.get());

            list.performItemClick(list.getChildAt(beach), beach, beach);
            assertEquals(1, AppState.appStatus.get());
            Set<String> inUse = new HashSet<>();
            // Records the system name on every data-update broadcast, so the test can check that
            // the hub's system never became current after the choice.
            LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    inUse.add(AppState.getInstance().data.system.name);
                }
            }, new IntentFilter("com.renrilin.advantage.systemDataUpdate"));
            // Renaming on the cloud side and advancing 25 s triggers a poll; seeing the new name
            // proves the chosen system is polled where it was found, at the cloud.
            hubSet(cloud, "setSystem", "{\"name\":\"Beach Shack 2\"}");
            advance(25_000);
            waitFor(() -> "Beach Shack 2".equals(AppState.getInstance().data.system.name), 20);
            // A further 61 s gives later polls a chance to pull the hub's system back in before
            // the final checks.
            advance(61_000);
            settle();
            assertEquals("Beach Shack 2", AppState.getInstance().data.system.name);
            assertFalse(inUse.toString(), inUse.contains("Probe Villa"));
            // Both systems stay remembered even though only one is in use.
            assertEquals(2, SystemList.getInstance(activity).getCount());
            assertEquals("FragmentThingsSummary", screen());
        } finally {
            cloud.stop();
            System.clearProperty("cloud.address");
        }
    }

    /** The one system, renamed from another device while the app was closed, is taken at the next start. */
    @Test
    public void oneSystemRenamedElsewhereIsTakenAtStart() throws Exception {
        launch();
        // The rename is made on the hub while the app is running; the restart below is what picks
        // it up.
        hubSet(hub, "setSystem", "{\"name\":\"Kahikatea Flat 2\"}");
        controller.pause().stop().restart().start().resume();
        waitFor(() -> "Kahikatea Flat 2".equals(AppState.getInstance().data.system.name), 20);
        assertEquals("FragmentThingsSummary", screen());
        // A renamed system replaces the stored entry instead of being added as a second one.
        assertEquals(1, SystemList.getInstance(activity).getCount());
    }

    /** This build (myair5) refuses a system of another type. */
    @Test
    public void systemOfAnotherTypeIsIncompatible() throws Exception {
        // Set before launch, so the very first answer already carries the foreign system type.
        hubSet(hub, "setSystem", "{\"sysType\":\"e-zone\"}");
        launch();
        assertEquals("FragmentInCompatible", screen());
        // The refusal screen names the type it received.
        assertTrue(this.<TextView>view(R.id.scr_text).getText().toString().contains("e-zone"));
        // The flag stays set until the @After method clears it.
        assertTrue(ActivityMain.incompatibleSystem.get());
    }

    @Test
    public void tspErrorCodeMarksSystemIncompatible() throws Exception {
        // A tspErrorCode alone, with the system type unchanged, is enough to reach the refusal
        // screen.
        hubSet(hub, "setSystem", "{\"tspErrorCode\":\"AA129\"}");
        launch();
        assertEquals("FragmentInCompatible", screen());
    }

    /** AA4 reported from the first answer shows its screen once the start screen is up (at the next poll); once only. */
    @Test
    public void aa4ErrorIsShownOnce() throws Exception {
        useSystem(doc -> doc.getAsJsonObject("aircons").getAsJsonObject("ac1").getAsJsonObject("info").addProperty("airconErrorCode", "AA4"));
        launch();
        waitFor(() -> "FragmentAA4Error".equals(screen()), 15);
        click(R.id.scr_ok);
        waitFor(() -> "FragmentThingsSummary".equals(screen()), 5);
        // After the dialog is dismissed, another poll still reports AA4; the screen must not come
        // back.
        advance(25_000);
        settle();
        idle(500);
        assertEquals("FragmentThingsSummary", screen());
    }

    /** An expired activation code keeps the panel on Activation: back, an AA4 error (shown, then the next answer) and a restart do not pass it. */
    @Test
    public void expiredActivationStaysRefused() throws Exception {
        // The expired status is in place before the wall-panel launch, so the first answer already
        // holds it.
        hubSet(hub, "setAircon", EXPIRED);
        launchWallPanel();
        assertEquals("FragmentActivation", screen());

        // Back must not leave Activation while the code is expired.
        activity.onBackPressed();
        idle(300);
        assertEquals("FragmentActivation", screen());

        hubSet(hub, "setAircon", AA4);
        advance(61_000);
        // The flag serves as the sign that the answer carrying AA4 has been handled; Activation
        // must still be on screen afterwards.
        waitFor(() -> ActivityMain.incompatibleSystem.get(), 10);
        settle();
        idle(500);
        assertEquals("FragmentActivation", screen());

        controller.pause().stop().restart().start().resume();
        // Status 3 after the restart confirms the app reached the expired-activation state again
        // at start.
        waitFor(() -> AppState.appStatus.get() == 3, 20);
        idle(1000);
        assertEquals("FragmentActivation", screen());
    }

    /** A panel whose service tracks zone sensors itself uses the system in status 1 and pushes no sensor data. */
    @Test
    public void newTrackingPanelPushesNoSensorData() throws Exception {
        // A package with this name and versionCode 25 stands in for a service that tracks zone
        // sensors itself; it is registered before the activity is built, so the app sees it at
        // start.
        PackageInfo service = new PackageInfo();
        service.packageName = "com.renrilin.advantage.aaservice";
        service.versionCode = 25;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(service);
        asWallPanel();
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        // Up to 60 is allowed because the panel start path takes longer than a plain launch.
        waitFor(() -> AppState.appStatus.get() == 1 && "FragmentThingsSummary".equals(screen()), 60);
        // With that service present, the app must never have sent zone sensor data to the hub.
        assertFalse(hub.requested("setAllZoneSensorData"));
    }
}
