/*
 * Gives each test a new HubStandIn and starts ActivityMain against it. It then offers the steps
 * the tests use: launching as phone or wall panel, showing screens, swiping, pressing back,
 * clicking and changing the hub's document over HTTP. The main looper is paused, so nothing posted
 * to it runs until idle, waitFor or advance moves its clock. Meanwhile the HubStandIn answers on
 * its own thread in real time, so the helpers pair looper steps with short real sleeps. Teardown
 * destroys the activity and clears AppState and the current screen tag, static state that would
 * otherwise reach the next test.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.renrilin.advantage.manager.NativeConnectionManager;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSettings;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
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
            // The controller is null when a test never launched or destroyed the activity itself;
            // otherwise the lifecycle is ended here.
            controller.pause().stop().destroy();
        }
        AppState.reset();
        // currentFragmentTag is static; it is emptied so the next test's screen() doesn't report
        // this test's last screen.
        AppConfig.currentFragmentTag.set("");
        hub.stop();
    }

    /** Starts the app and waits for its start screen (the screen shown once the hub's data is in use). */
    protected ActivityMain launch() {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        // Status 1 together with a screen other than FragmentLoading marks the start screen; the
        // 20-second deadline is real time.
        waitFor(() -> AppState.appStatus.get() == 1 && !"FragmentLoading".equals(screen()), 20);
        // A further 500 ms of looper time lets the start screen finish its first work.
        idle(500);
        return activity;
    }

    protected String screen() {
        return AppConfig.currentFragmentTag.get();
    }

    /** Runs the main looper for the given time (ms of the looper's clock, with real time for the hub). */
    protected void idle(long millis) {
        // The loop moves in 50 ms steps and rounds up: idle(120) runs steps at 0, 50 and 100,
        // giving 150 ms of looper time and about 15 ms of real sleep.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            sleep(5);
        }
    }

    protected void waitFor(BooleanSupplier condition, int seconds) {
        // The deadline is real time, not looper time. Each round moves the looper 100 ms but
        // sleeps only 20 ms, so the looper's clock can run up to about five times faster than real
        // time.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is tested before any step, so a condition that is already true returns at
        // once.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            sleep(20);
        }
    }

    /** Shows a screen through the app's own switcher and waits until it is current. */
    protected Fragment show(String tag) {
        // Waiting 150 ms first puts this change outside the switcher's 100 ms window, so it isn't
        // held behind the previous one.
        idle(150);
        activity.showFragment(tag, 0);
        // Waits up to 5 s of real time; the 300 ms after that let the new screen build its views
        // before its fragment is looked up by tag.
        waitFor(() -> tag.equals(screen()), 5);
        idle(300);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected <T extends View> T view(int id) {
        T view = activity.findViewById(id);
        // The id goes into the failure message; without the check, a missing view would fail later
        // with a NullPointerException.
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
            // The interrupt flag is set again so callers can still see it; the sleep just ends
            // early.
            Thread.currentThread().interrupt();
        }
    }

    /** Replaces the hub stand-in by one whose document is changed by edit (a test's own system); before launch(). */
    protected void useSystem(java.util.function.Consumer<com.google.gson.JsonObject> edit) throws Exception {
        // The old HubStandIn is stopped here because stopAll stops only the one held in the field.
        hub.stop();
        hub = new HubStandIn(edit);
    }

    /** Drags a finger across the swipe area, to the left (next page) or to the right (previous page). */
    protected void swipe(boolean toLeft) {
        View area = view(R.id.swipe_view);
        // Points come from the view's measured size. For a width of 1000, a left swipe goes from x
        // 800 to 200 at half height, and a right swipe from 200 to 800.
        float y = area.getHeight() / 2f;
        float from = toLeft ? area.getWidth() * 0.8f : area.getWidth() * 0.2f;
        float to = toLeft ? area.getWidth() * 0.2f : area.getWidth() * 0.8f;
        long t = android.os.SystemClock.uptimeMillis();
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP};
        float[] xs = {from, to, to};
        for (int i = 0; i < 3; i++) {
            // All three events share the down time t and follow 10 ms apart (t, t+10, t+20); the
            // move and the up both sit at the end point.
            android.view.MotionEvent event = android.view.MotionEvent.obtain(t, t + 10L * i, actions[i], xs[i], y, 0);
            area.dispatchTouchEvent(event);
            event.recycle();
        }
        idle(300);
    }

    /** Presses the back key. */
    protected void back() {
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        idle(300);
    }

    /** Robolectric makes an Application per test; the view-model factory would keep the first one's. */
    @Before
    public void forgetViewModelFactory() throws Exception {
        // sInstance is the factory's static singleton; setting it to null makes the next use build
        // a factory for this test's Application.
        java.lang.reflect.Field instance = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Makes this device a wall panel (device setting) that may draw over other apps. */
    protected void asWallPanel() {
        RuntimeEnvironment.getApplication().getSharedPreferences("device", Context.MODE_PRIVATE)
                .edit().putBoolean("wallPanel", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Starts the app on a wall panel and waits for its start screen (status 3: the panel uses the hub's system). */
    protected ActivityMain launchWallPanel() {
        asWallPanel();
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        // Waits for status 3 instead of 1; the Loading check matches any tag containing that word.
        waitFor(() -> AppState.appStatus.get() == 3 && !screen().contains("Loading"), 20);
        idle(500);
        return activity;
    }

    /** Changes a stand-in's document as another client of the hub would, e.g. ("setSystem", "{\"name\":\"X\"}"). */
    protected static void hubSet(HubStandIn target, String command, String json) throws Exception {
        // The json is URL-encoded into the query of a GET: {"name":"X"} goes to /setSystem as
        // json=%7B%22name%22%3A%22X%22%7D.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + target.port + "/" + command
                + "?json=" + URLEncoder.encode(json, "UTF-8")).openConnection();
        // getResponseCode sends the request and waits for the reply, so the HubStandIn holds the
        // change when this returns.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    /** Moves the main looper's clock on at once, running what falls due (for timers of a minute or more). */
    protected void advance(long millis) {
        // idleFor with the whole span runs every task falling due within it without real time
        // passing. The idle(200) after it gives requests started by those tasks real time to be
        // answered.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        idle(200);
    }

    /** Waits until the hub requests made so far are answered and taken in, so that no late answer reaches the next test. */
    protected void settle() {
        CountDownLatch answered = new CountDownLatch(1);
        // run is handed the latch's countDown, so the latch opens only when the manager runs that
        // task.
        NativeConnectionManager.getInstance().run(answered::countDown);
        try {
            // Fails the test if that hasn't happened within 20 s. On an interrupt the flag is
            // restored and the check is skipped.
            assertTrue(answered.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        idle(100);
    }

    /** Lets late answers to an earlier test's hub requests arrive, and forgets them. */
    protected void dropLateAnswers() {
        // 300 ms of real time let replies already on the way arrive. idle runs what they posted at
        // the current looper time without moving the clock, and the reset then drops what they
        // wrote into AppState.
        sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        AppState.reset();
    }
}
