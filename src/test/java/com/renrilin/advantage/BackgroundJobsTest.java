/*
 * Exercises ActivityMain's background work against the HubStandIn: the minute poller, the V1 and
 * V2 light-ramp loops, the broadcast receivers, rebuilding on rotation and pause/resume, and the
 * wall panel's socket endpoint. Assertions look at the requests the HubStandIn has logged, at its
 * document through hubLight, or at the app's AppState. Hub answers arrive on other threads, so
 * each test first lets the previous test's answers land and be forgotten. It ends by waiting until
 * its own requests are answered.
 */
package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.renrilin.advantage.manager.NativeConnectionManager;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The minute poller, light ramp loops, receivers, rebuild, clean-up and the panel's endpoint. */
public class BackgroundJobsTest extends AppTestBase {

    @Before
    public void dropEarlierAnswers() {
        dropLateAnswers();
    }

    @After
    public void settleRequests() {
        // Without this, a reply still in flight could reach the next test.
        settle();
    }

    private static String activityString(int id) {
        // Reads one of the app's string resources; the endpoint test uses it for the port.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private String hubName() {
        return AppState.getInstance().data.system.name;
    }

    private int hubLevel(String id) {
        return hubLight(id).get("value").getAsInt();
    }

    private String hubState(String id) {
        return hubLight(id).get("state").getAsString();
    }

    private JsonObject hubLight(String id) {
        // document() throws a checked exception. It is wrapped in an AssertionError so these
        // helpers can be called inside waitFor's BooleanSupplier.
        try {
            return hub.document().getAsJsonObject("myLights").getAsJsonObject("lights").getAsJsonObject(id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A minute after start the panel polls the hub's parts, its monitors and the cloud. */
    @Test
    public void minutePollerPollsHubAndCloud() throws Exception {
        launchWallPanel();
        // At start the panel has already sent zone sensor data but not read the lights, so a later
        // getMyLights request can only come from the poller.
        assertTrue(hub.requested("setAllZoneSensorData"));
        assertFalse(hub.requested("GET /getMyLights"));
        // One 60 s jump of looper time fires the poller. Each request is then awaited in real
        // time, since the HubStandIn logs it on its own thread.
        advance(60_000);
        for (String request : new String[]{"GET /getSystem", "GET /getAircons", "GET /getMyLights", "GET /getMyThings",
                "GET /getMyMonitors", "GET /getAppsStatus", "GET /cloud/getSystemData", "/cloud/setMonitors", "/cloud/getMonitors"}) {
            waitForRequest(request);
        }
        // The level is changed directly in the hub, and only the next minute's poll brings 55 into
        // AppState.
        hubSet(hub, "setLight", "{\"id\":\"l3\",\"value\":55}");
        advance(60_000);
        waitFor(() -> AppState.getInstance().data.myLights.lights.get("l3").value == 55, 10);
    }

    /**
     * A tap on a light in the lights list fades it through the V2 ramp: the hub gets the end
     * state, the list steps down to it, and the loop then has no work left; the light off keeps its
     * level, and the next tap fades it back on to that level. V1, which no screen
     * starts, runs a ramp started here to its end, sending each step to the hub.
     */
    @Test
    public void rampLoopsRunWhileRampsRemain() throws Exception {
        launch();
        // A V1 ramp of l3 from 0 to 100 is started directly, since no screen starts one.
        NativeConnectionManager.getInstance().lightsRamp.start(activity, "l3", 0, 100);
        controller.pause().resume();
        // The ramp must carry on through the pause and resume; status 1 is awaited again before
        // the requests are looked at.
        waitFor(() -> AppState.appStatus.get() == 1, 20);
        // A request carrying "value":50 shows that a halfway step was sent to the hub, not just
        // the end level.
        waitForRequest("\"value\":50");
        waitFor(() -> hubLevel("l3") == 100, 20);

        show("FragmentLights");
        ListView list = view(R.id.scr_list);
        List<String> shown = new ArrayList<>();
        // The receiver copies row 1's text on every light-data broadcast, so the levels the list
        // passes through are recorded, not just the last.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add((String) list.getAdapter().getItem(1));
            }
        }, new IntentFilter("com.renrilin.advantage.lightDataUpdate"));
        // Row 1 is the Ceiling light, l1; this tap switches it off.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The hub gets the end state while the list is still stepping down.
        waitFor(() -> "off".equals(hubState("l1")), 10);
        idle(2000);
        // The pattern [1-7]?[0-9] matches 0 to 79, so some broadcast showed the light on below its
        // 80% level: the list stepped down rather than jumping to off.
        assertTrue(shown.toString(), shown.stream().anyMatch(row -> row.matches("Ceiling  on [1-7]?[0-9]%")));
        assertEquals("Ceiling  off", list.getAdapter().getItem(1));
        // Switching off keeps level 80 in the hub.
        assertEquals(80, hubLevel("l1"));
        // process returning false means the V2 loop has no ramp left.
        assertFalse(NativeConnectionManager.getInstance().lightsRampV2.process(activity));

        // The second tap fades the light back on; after 2 s of looper time the hub and the row
        // both show 80.
        list.performItemClick(list.getChildAt(1), 1, 1);
        waitFor(() -> "on".equals(hubState("l1")), 10);
        idle(2000);
        assertEquals(80, hubLevel("l1"));
        assertEquals("Ceiling  on 80%", list.getAdapter().getItem(1));
    }

    /** Control-board message and network back read the hub again; a replaced package re-arms the update check; closeApp ends the app. */
    @Test
    public void receiversReactToTheirBroadcasts() throws Exception {
        launchWallPanel();
        // Each name is set in the hub before its broadcast, so the new name in AppState shows that
        // the broadcast made the app read the hub again.
        hubSet(hub, "setSystem", "{\"name\":\"Board\"}");
        activity.sendBroadcast(new Intent("com.renrilin.advantage.MESSAGE_FROM_CB").putExtra("message", "zone 2"));
        waitFor(() -> "Board".equals(hubName()), 10);

        hubSet(hub, "setSystem", "{\"name\":\"Wifi\"}");
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set to connected Wi-Fi first, so the receiver finds a network when
        // the broadcast arrives.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitFor(() -> "Wifi".equals(hubName()), 10);

        // The update check is on after a wall-panel launch; a replace broadcast for the aaservice
        // package turns it off.
        assertTrue(UpgradeManager.getInstance(activity).checking.get());
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.renrilin.advantage.aaservice")));
        idle(200);
        assertFalse(UpgradeManager.getInstance(activity).checking.get());

        // closeApp is a local broadcast, sent through LocalBroadcastManager rather than the
        // system.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.renrilin.advantage.closeApp"));
        idle(200);
        assertTrue(activity.isFinishing());
    }

    /** The panel's endpoint connects and hands on messages; rotation and pause/resume rebuild the screen; destroy stops the endpoint. */
    @Test
    public void rebuildCleanUpAndEndpoint() throws Exception {
        // The port comes from the app's own resource, so the test listens where the panel
        // connects. The socket is bound before launch so that the panel's connect finds it.
        int port = Integer.parseInt(activityString(R.string.communication_endpoint));
        try (ServerSocket service = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"))) {
            // accept waits at most 15 s and then throws, which fails the test.
            service.setSoTimeout(15_000);
            launchWallPanel();
            Socket link = service.accept();
            hubSet(hub, "setSystem", "{\"name\":\"Linked\"}");
            // A line written into the link makes the panel read the hub again, which the new name
            // shows.
            link.getOutputStream().write("zone 1 changed\n".getBytes(StandardCharsets.UTF_8));
            link.getOutputStream().flush();
            waitFor(() -> "Linked".equals(hubName()), 10);

            show("FragmentLights");
            Configuration portrait = new Configuration(activity.getResources().getConfiguration());
            portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
            // The switch to portrait must leave FragmentLights current, with its view rebuilt in
            // main_view.
            controller.configurationChange(portrait);
            idle(500);
            assertEquals("FragmentLights", screen());
            assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.main_view).getView());

            activity.showHueBridgeDialog();
            // Pausing must take down the Hue bridge dialog.
            controller.pause();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            controller.resume();
            // After resume the panel returns to status 3 and to the lights screen.
            waitFor(() -> AppState.appStatus.get() == 3 && "FragmentLights".equals(screen()), 20);

            controller.pause().stop().destroy();
            // controller is set to null so stopAll doesn't end the destroyed activity's lifecycle
            // a second time.
            controller = null;
            // read waits at most 5 s; -1 means the panel closed its end of the link when it was
            // destroyed.
            link.setSoTimeout(5000);
            try (InputStream in = link.getInputStream()) {
                assertEquals(-1, in.read());
            }
        }
    }
}
