package com.renrilin.advantage;

import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.renrilin.advantage.manager.NativeConnectionManager;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2 several systems, J3 incompatible or failing system, and the checks and status steps they rest on. */
public class SystemChoiceTest extends AppTestBase {

    @Before
    public void dropEarlierAnswers() {
        dropLateAnswers();
    }

    @After
    public void settleAndClear() {
        settle();
        ActivityMain.incompatibleSystem.set(false);
    }

    private static final String EXPIRED = "{\"ac1\":{\"info\":{\"activationCodeStatus\":\"expired\"}}}";
    private static final String AA4 = "{\"ac1\":{\"info\":{\"airconErrorCode\":\"AA4\"}}}";

    /** J2: the hub and a second system reached through the cloud both answer; the user picks one. */
    @Test
    public void severalSystemsAreListedAndTheChosenOneIsUsed() throws Exception {
        HubStandIn second = new HubStandIn();
        try {
            hubSet(second, "setSystem", "{\"name\":\"Beach House\"}");
            System.setProperty("hub.address", "127.0.0.1:" + hub.port);
            System.setProperty("cloud.address", "127.0.0.1:" + second.port + "/cloud");
            // The request thread is held while the app starts, as on a slow network, so that both
            // answers are in before the app looks at them.
            CountDownLatch hold = new CountDownLatch(1);
            NativeConnectionManager.getInstance().run(() -> {
                try {
                    hold.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            controller = Robolectric.buildActivity(ActivityMain.class).setup();
            activity = controller.get();
            hold.countDown();
            settle();
            waitFor(() -> "FragmentMultipleSystems".equals(screen()), 5);
            idle(300);

            ListView list = view(R.id.scr_list);
            assertEquals(2, list.getCount());
            int home = list.getItemAtPosition(0).equals("Home") ? 0 : 1;
            assertEquals("Home", list.getItemAtPosition(home));
            assertEquals("Beach House", list.getItemAtPosition(1 - home));
            assertEquals(0, AppState.appStatus.get());

            list.performItemClick(list.getChildAt(home), home, home);
            assertEquals("Home", AppState.getInstance().data.system.name);
            waitFor(() -> "FragmentThingsSummary".equals(screen()), 5);
            assertEquals(1, AppState.appStatus.get());
        } finally {
            second.stop();
            System.clearProperty("cloud.address");
        }
    }

    /** J3: this build (myair5) refuses a system of another type. */
    @Test
    public void systemOfAnotherTypeIsIncompatible() throws Exception {
        hubSet(hub, "setSystem", "{\"sysType\":\"e-zone\"}");
        launch();
        assertEquals("FragmentInCompatible", screen());
        assertTrue(this.<TextView>view(R.id.scr_text).getText().toString().contains("e-zone"));
        assertTrue(ActivityMain.incompatibleSystem.get());
    }

    @Test
    public void tspErrorCodeMarksSystemIncompatible() throws Exception {
        hubSet(hub, "setSystem", "{\"tspErrorCode\":\"AA129\"}");
        launch();
        assertEquals("FragmentInCompatible", screen());
    }

    /** AA4 reported while the system is in use shows its screen once; OK goes back. */
    @Test
    public void aa4ErrorIsShownOnce() throws Exception {
        launch();
        hubSet(hub, "setAircon", AA4);
        waitFor(() -> "FragmentAA4Error".equals(screen()), 20);
        click(R.id.scr_ok);
        waitFor(() -> "FragmentThingsSummary".equals(screen()), 5);
        hubSet(hub, "setSystem", "{\"name\":\"Home 2\"}");
        waitFor(() -> "Home 2".equals(AppState.getInstance().data.system.name), 20);
        idle(500);
        assertEquals("FragmentThingsSummary", screen());
    }

    /** An expired activation code keeps the panel on Activation: back, an AA4 error and a restart do not pass it. */
    @Test
    public void expiredActivationStaysRefused() throws Exception {
        hubSet(hub, "setAircon", EXPIRED);
        launchWallPanel();
        assertEquals("FragmentActivation", screen());

        activity.onBackPressed();
        idle(300);
        assertEquals("FragmentActivation", screen());

        hubSet(hub, "setAircon", AA4);
        advance(61_000);
        waitFor(() -> "FragmentAA4Error".equals(screen()), 10);
        click(R.id.scr_ok);
        waitFor(() -> "FragmentActivation".equals(screen()), 5);

        controller.pause().stop().restart().start().resume();
        waitFor(() -> AppState.appStatus.get() == 3, 20);
        idle(1000);
        assertEquals("FragmentActivation", screen());
    }

    /** A panel whose service tracks zone sensors itself uses the system in status 1 and pushes no sensor data. */
    @Test
    public void newTrackingPanelPushesNoSensorData() throws Exception {
        PackageInfo service = new PackageInfo();
        service.packageName = "com.renrilin.advantage.aaservice";
        service.versionCode = 25;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(service);
        asWallPanel();
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        waitFor(() -> AppState.appStatus.get() == 1 && "FragmentThingsSummary".equals(screen()), 60);
        assertFalse(hub.requested("setAllZoneSensorData"));
    }
}
