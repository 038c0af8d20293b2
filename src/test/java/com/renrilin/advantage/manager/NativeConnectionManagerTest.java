/*
 * Runs the launched app against a local HTTP hub and checks two paths. In the first, commands go
 * out through the app's own senders, and each change comes back on the following read. In the
 * second, the app stays loading while no valid hub answers. One receiver records every watched
 * local broadcast, so the tests can wait on names such as zoneDataUpdate2. The second test moves
 * the hub.address system property from a closed port, to a throwaway server with bad replies, to
 * the working hub's port, and the app must follow each change by itself.
 */
package com.renrilin.advantage.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppTestBase;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.enums.ZoneState;
import com.renrilin.advantage.model.Aircon;
import com.renrilin.advantage.model.AirconZone;
import com.renrilin.advantage.things.CommandSender;
import com.renrilin.advantage.update.AppState;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's connection to its hub, against the hub stand-in. */
public class NativeConnectionManagerTest extends AppTestBase {
    /**
     * Action names with the package prefix removed, in arrival order. listen fills it and the
     * tests wait on it, so it is cleared wherever a wait must see only fresh broadcasts.
     */
    private final List<String> received = new ArrayList<>();

    private void listen(Context context) {
        IntentFilter filter = new IntentFilter();
        // Only these five actions are recorded; a broadcast of any other action never reaches the
        // list.
        for (String action : new String[]{"systemDataUpdate", "connectionIssue", "zoneDataUpdate",
                "thingGarageDataUpdate", "lightGroupUpdate"}) {
            filter.addAction("com.renrilin.advantage." + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Removes the package prefix, so com.renrilin.advantage.zoneDataUpdate becomes
                // zoneDataUpdate.
                String action = intent.getAction().substring("com.renrilin.advantage.".length());
                // A zoneNumber extra is appended with no separator: zone 2 gives zoneDataUpdate2,
                // which is the string the first wait below looks for.
                received.add(intent.hasExtra("zoneNumber") ? action + intent.getIntExtra("zoneNumber", 0) : action);
            }
        }, filter);
    }

    /**
     * Commands sent through the app's own code (AppState.updateAircon, CommandSender,
     * AppUtils.sendCommand) change the hub's document; the read that follows brings the change into
     * AppState and its stores, with the broadcast of each changed part.
     */
    @Test
    public void commandComesBackChangedOnTheNextRead() throws Exception {
        launch();
        listen(activity);
        AppState appState = AppState.getInstance();

        // A partial aircon: only setTemp and zone z02's state are filled in.
        Aircon aircon = new Aircon("ac1");
        aircon.info.setTemp = 19f;
        aircon.zones = new TreeMap<>();
        aircon.zones.put("z02", new AirconZone());
        aircon.zones.get("z02").state = ZoneState.close;
        appState.updateAircon(activity, aircon);
        // Zone 2's broadcast comes only after the next read has brought the command's effect back
        // from the hub.
        waitFor(() -> received.contains("zoneDataUpdate2"), 10);
        JsonObject ac1 = hub.document().getAsJsonObject("aircons").getAsJsonObject("ac1");
        assertEquals(19.0, ac1.getAsJsonObject("info").get("setTemp").getAsDouble(), 0.01);
        assertEquals("close", ac1.getAsJsonObject("zones").getAsJsonObject("z02").get("state").getAsString());
        // The command never set the zone name, so Kitchen surviving shows the hub merged the
        // partial zone instead of replacing it.
        assertEquals("Kitchen", ac1.getAsJsonObject("zones").getAsJsonObject("z02").get("name").getAsString());
        assertEquals(19f, appState.data.aircons.get("ac1").info.setTemp, 0.01f);
        assertTrue(received.contains("systemDataUpdate"));

        CommandSender.getInstance().sendThingValue(activity, appState, appState.stores.thingStore.getItem("t1"), 100, false, true);
        waitFor(() -> received.contains("thingGarageDataUpdate"), 10);
        assertEquals(100, hub.document().getAsJsonObject("myThings").getAsJsonObject("things")
                .getAsJsonObject("t1").get("value").getAsInt());
        assertEquals(Integer.valueOf(100), appState.stores.thingStore.getItem("t1").value);

        // The name holds & and % inside the json= parameter, characters that form or URL decoding
        // would treat specially; reading it back unchanged shows the send path altered neither.
        AppUtils.sendCommand(activity, "setLight", "json={\"id\":\"g1\",\"name\":\"Lounge & dining %41\"}");
        waitFor(() -> received.contains("lightGroupUpdate"), 10);
        assertEquals("Lounge & dining %41", appState.stores.lightStore.getLight("g1").name);
        // None of the three round trips may raise a connection issue.
        assertFalse(received.contains("connectionIssue"));
    }

    /**
     * With no hub at the address, or a reply that is no system data, the app tells of a connection
     * issue and stays on its loading screen with no system; it takes the hub up when one answers.
     */
    @Test
    public void noHubOrBadReplyLeavesAppLoadingUntilTheHubAnswers() throws Exception {
        // Listens on the application context because no activity exists yet; this way the first
        // connect attempt's broadcast is not missed.
        listen(RuntimeEnvironment.getApplication());
        int closedPort;
        // Port 0 asks the system for a free port. The socket closes when the try block ends,
        // leaving a port where nothing listens, so the app's connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Set before the activity is built so that even the first attempt goes to the closed port.
        System.setProperty("hub.address", "127.0.0.1:" + closedPort);
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        waitFor(() -> received.contains("connectionIssue"), 10);
        idle(1000);
        assertNoSystem();

        // A one-element array lets the handler lambda see the reply each loop pass puts in; a
        // plain local would have to be effectively final.
        String[] reply = new String[1];
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            // Status 200 with the exact body length, so only the body's content makes the reply
            // unusable.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        System.setProperty("hub.address", "127.0.0.1:" + other.getAddress().getPort());
        // Two bad bodies: valid JSON that is not system data, and text that is not JSON at all.
        for (String text : new String[]{"{\"error\":\"busy\"}", "<html><body>Router</body></html>"}) {
            reply[0] = text;
            // Cleared so the wait needs a connectionIssue caused by this reply, not the one left
            // over from the closed port.
            received.clear();
            AppUtils.requestSystemData(activity);
            waitFor(() -> received.contains("connectionIssue"), 10);
            idle(1000);
            assertNoSystem();
        }
        other.stop(0);

        // No request is made here; the app must retry on its own and find the working hub, hence
        // the longer wait.
        System.setProperty("hub.address", "127.0.0.1:" + hub.port);
        waitFor(() -> "FragmentThingsSummary".equals(screen()), 30);
        assertEquals(1, AppState.appStatus.get());
        assertEquals("Home", AppState.getInstance().data.system.name);
    }

    /**
     * The shared sign that no system was taken: the loading screen, appStatus 0 and no first
     * system.
     */
    private void assertNoSystem() {
        assertEquals("FragmentLoading", screen());
        assertEquals(0, AppState.appStatus.get());
        assertNull(AppState.getInstance().systems.getFirst());
    }
}
