package com.renrilin.advantage;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.renrilin.advantage.update.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a fresh hub stand-in per test and ActivityMain started against it as a launcher
 * starts it; the main looper runs in steps while the stand-in answers on its own thread.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1280dp-h800dp-land")
public abstract class AppTestBase {
    protected HubStandIn hub;
    protected ActivityController<ActivityMain> controller;
    protected ActivityMain activity;

    @Before
    public void startHub() throws Exception {
        hub = new HubStandIn();
    }

    @After
    public void stopAll() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AppState.reset();
        AppConfig.currentFragmentTag.set("");
        hub.stop();
    }

    /** Starts the app and waits for its start screen (the screen shown once the hub's data is in use). */
    protected ActivityMain launch() {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        waitFor(() -> AppState.appStatus.get() == 1 && !"FragmentLoading".equals(screen()), 20);
        idle(500);
        return activity;
    }

    protected String screen() {
        return AppConfig.currentFragmentTag.get();
    }

    /** Runs the main looper for the given time (ms of the looper's clock, with real time for the hub). */
    protected void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            sleep(5);
        }
    }

    protected void waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            sleep(20);
        }
    }

    /** Shows a screen through the app's own switcher and waits until it is current. */
    protected Fragment show(String tag) {
        idle(150);
        activity.showFragment(tag, 0);
        waitFor(() -> tag.equals(screen()), 5);
        idle(300);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected <T extends View> T view(int id) {
        T view = activity.findViewById(id);
        assertTrue("no view " + id, view != null);
        return view;
    }

    protected void click(int id) {
        view(id).performClick();
        idle(300);
    }

    /** Waits until the stand-in has logged a request containing the text. */
    protected void waitForRequest(String text) {
        waitFor(() -> hub.requested(text), 10);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
