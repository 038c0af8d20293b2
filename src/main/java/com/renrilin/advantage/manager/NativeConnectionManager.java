/*
 * Owns the single background thread on which every hub and cloud request in the app runs, one at a
 * time and in the order submitted. Public methods capture the application context, choose hub or
 * cloud, and queue a task. That task calls get, then either fetchSystemData for a whole document
 * or applyPart for one section. Parsed results are posted to the main looper and merged into
 * AppState under its class lock. lastRequestFailed records the outcome of the latest request and
 * drives checkDestinationUrl and requestCloudUpdate.
 */
package com.renrilin.advantage.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.renrilin.advantage.LocalHubFinder;
import com.renrilin.advantage.SystemList;
import com.renrilin.advantage.model.SystemData;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.update.AppUpdateResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's connection to its hub on the local network. Every request is an HTTP GET
 * http://&lt;hub&gt;/&lt;command&gt;?&lt;args&gt; (address from HubSettings), made one at a time on a background
 * thread. Replies are parsed with Gson into the model, AppState is updated (on the main thread) and the local
 * broadcasts the screens listen for are sent; a failure (no hub, bad reply) ends in the local
 * broadcast com.renrilin.advantage.connectionIssue.
 */
public class NativeConnectionManager implements AllDeviceConnectionManager.Connection {
    private static final String TAG = "NativeConnection";
    private static final String ACTION_PREFIX = "com.renrilin.advantage.";
    /**
     * A hub that accepts no connection within 5 s, or stalls for 10 s while reading, counts as
     * failed and ends in connectionIssue.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 10000;

    private static NativeConnectionManager instance;

    public final RampTiming lightsRamp = new RampTiming();
    public final RampTimingV2 lightsRampV2 = new RampTimingV2();
    /** The hub's answer to getAppsStatus: the newest version of each app (null until known). */
    public volatile AppUpdateResponse appsStatus;

    /**
     * One thread keeps requests ordered: for example, a command's follow-up fetch runs before any
     * poll queued after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * Set by every get, to true on failure and false on success, and set to true when the network
     * is lost.
     */
    private final AtomicBoolean lastRequestFailed = new AtomicBoolean(false);
    private final Gson gson = new Gson();

    public static synchronized NativeConnectionManager getInstance() {
        if (instance == null) {
            instance = new NativeConnectionManager();
        }
        return instance;
    }

    /** The connection to the local hub (the manager itself). */
    public static NativeConnectionManager getConnection() {
        return getInstance();
    }

    public static synchronized void clearInstance() {
        if (instance != null) {
            // shutdown lets queued tasks finish but makes run drop new ones; a later getInstance
            // builds a new manager with a fresh thread.
            instance.executor.shutdown();
            instance = null;
        }
    }

    /** Sends http://hub/command?args, then reads the system data back. */
    public void sendCommand(Context context, final String command, final String args) {
        final Context app = context.getApplicationContext();
        // The route is decided now, on the calling thread, not when the task runs.
        final boolean cloud = inUseThroughCloud(app);
        run(new Runnable() {
            @Override
            public void run() {
                // The system data is read again only after the command's GET returned a body; a
                // failed command has already broadcast connectionIssue.
                if (get(app, url(app, cloud, command, args)) != null) {
                    fetchSystemData(app, cloud);
                }
            }
        });
    }

    @Override
    public void requestSystemData(Context context) {
        final Context app = context.getApplicationContext();
        final boolean cloud = inUseThroughCloud(app);
        run(new Runnable() {
            @Override
            public void run() {
                fetchSystemData(app, cloud);
            }
        });
    }

    /** When the hub did not answer last time, looks for it again. */
    public void checkDestinationUrl(Context context) {
        if (lastRequestFailed.get()) {
            LocalHubFinder.search(context);
        }
    }

    /** When the hub did not answer last time, reads the system data through the cloud service. */
    public void requestCloudUpdate(Context context) {
        if (lastRequestFailed.get()) {
            final Context app = context.getApplicationContext();
            run(new Runnable() {
                @Override
                public void run() {
                    fetchSystemData(app, true);
                }
            });
        }
    }

    /** Reads the hub's system info (update flags, error codes, app revision). */
    public void requestAppStatus(Context context) {
        pollPart(context, "system");
    }

    /** Reads the aircons. */
    public void pollHub(Context context) {
        pollPart(context, "aircons");
    }

    public void pollLights(Context context) {
        pollPart(context, "myLights");
    }

    public void pollThings(Context context) {
        pollPart(context, "myThings");
    }

    /**
     * Sends the hub every monitor of the local copy that the hub does not hold, then reads the
     * hub's monitors.
     */
    public void syncMonitors(Context context, SystemData local) {
        final Context app = context.getApplicationContext();
        // The local copy becomes a JSON tree reduced to its myMonitors.monitors object. A null
        // copy gives an empty object, so nothing is sent.
        final JsonObject localMonitors = monitorsOf(local == null ? null : gson.toJsonTree(local));
        run(new Runnable() {
            @Override
            public void run() {
                String body = get(app, hubUrl(app, "getMyMonitors", null));
                if (body == null) {
                    return;
                }
                JsonObject hubMonitors;
                try {
                    // The hub's getMyMonitors reply is the myMonitors section alone, so it is
                    // wrapped as {"myMonitors": body} to reuse monitorsOf.
                    hubMonitors = monitorsOf(JsonParser.parseString("{\"myMonitors\":" + body + "}"));
                } catch (JsonParseException e) {
                    badReply(app, "getMyMonitors", e);
                    return;
                }
                boolean sent = false;
                for (Map.Entry<String, JsonElement> entry : localMonitors.entrySet()) {
                    // Only keys missing on the hub are sent. A monitor held by both sides with
                    // different content stays as the hub has it, and monitors held only by the hub
                    // are not removed.
                    if (!hubMonitors.has(entry.getKey())) {
                        // The |= keeps sent true once any setMonitor has succeeded, even if a
                        // later one fails.
                        sent |= get(app, hubUrl(app, "setMonitor", "json=" + entry.getValue())) != null;
                    }
                }
                // After a send, the whole document is read again so the new monitors appear.
                // Otherwise the reply already in hand is merged as the myMonitors part without a
                // second request.
                if (sent) {
                    fetchSystemData(app, inUseThroughCloud(app));
                } else {
                    applyPart(app, "myMonitors", body);
                }
            }
        });
    }

    /** Reads which version of each app is current (kept in appsStatus). */
    public void requestAppsStatus(Context context) {
        final Context app = context.getApplicationContext();
        run(new Runnable() {
            @Override
            public void run() {
                String body = get(app, hubUrl(app, "getAppsStatus", null));
                if (body != null) {
                    try {
                        appsStatus = gson.fromJson(body, AppUpdateResponse.class);
                    } catch (JsonParseException e) {
                        // A parse failure leaves the previous appsStatus in place.
                        badReply(app, "getAppsStatus", e);
                    }
                }
            }
        });
    }

    public void onConnectivityChanged(Context context, boolean networkAvailable) {
        if (networkAvailable) {
            requestSystemData(context);
        } else {
            // Marks the hub as unreachable, so the next checkDestinationUrl searches again and
            // requestCloudUpdate reads through the cloud.
            lastRequestFailed.set(true);
            broadcast(context, "connectionIssue");
        }
    }

    // ---- shared by the other connection classes ----

    public static void broadcast(Context context, String name) {
        // Every action is the package prefix plus a short name, so "connectionIssue" becomes
        // com.renrilin.advantage.connectionIssue.
        broadcast(context, new Intent(ACTION_PREFIX + name));
    }

    public static void broadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** A url on the system in use: at the hub, or at the cloud service for a system found only there. */
    public static String hubUrl(Context context, String command, String args) {
        return url(context, inUseThroughCloud(context), command, args);
    }

    private static String url(Context context, boolean throughCloud, String command, String args) {
        // throughCloud replaces only the base address; the command and args are built and encoded
        // the same way on both routes.
        return throughCloud ? cloudUrl(context, command, args) : url(HubSettings.getHubAddress(context), command, args);
    }

    /** A system is in use (status 1 or 3) and it was found only through the cloud service. */
    private static boolean inUseThroughCloud(Context context) {
        // The AppState class lock keeps the status and the in-use name from changing between the
        // two reads. The name is looked up only after the status test passes, so data.system is
        // not read while no system is in use.
        synchronized (AppState.class) {
            int status = AppState.appStatus.get();
            return (status == 1 || status == 3)
                    && SystemList.getInstance(context).isThroughCloud(AppState.getInstance().data.system.name);
        }
    }

    public static String cloudUrl(Context context, String command, String args) {
        return url(HubSettings.getCloudAddress(context), command, args);
    }

    /**
     * GETs the url and returns the body, or null after a failure (connectionIssue is broadcast).
     * Runs on the caller's thread: call it off the main thread.
     */
    public String get(Context context, String url) {
        Log.d(TAG, "GET " + url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            int code = connection.getResponseCode();
            // Any final status other than 200 is thrown as an IOException, so it ends in the same
            // failure handling as a lost connection.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                // The failure flag is cleared only once the whole body has been read.
                lastRequestFailed.set(false);
                return out.toString("UTF-8");
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Request failed: " + url + ": " + e);
            lastRequestFailed.set(true);
            broadcast(context, "connectionIssue");
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Runs a request task on the connection thread, in order; dropped once the manager is cleared. */
    public void run(Runnable task) {
        // After clearInstance, the task is dropped without notice.
        if (!executor.isShutdown()) {
            executor.execute(task);
        }
    }

    /**
     * Reads a whole system data document from the hub or the cloud service. While a system is in
     * use (status 1 or 3) a reply about it (its name, or where it is reached) updates it in place,
     * and another system's reply is only remembered as one of the user's systems; otherwise the
     * reply is a found system, added to AppState.systems (by system name). The reply is taken on
     * the main thread, where the stores tell their listeners.
     */
    void fetchSystemData(final Context app, final boolean throughCloud) {
        // Runs on the caller's thread, which is the request thread for every caller here, and
        // blocks there on get.
        String url = url(app, throughCloud, "getSystemData", null);
        String body = get(app, url);
        if (body == null) {
            return;
        }
        final SystemData systemData;
        try {
            // A reply without a system block (an error text, another device) is no system data.
            JsonElement reply = JsonParser.parseString(body);
            JsonElement system = reply.isJsonObject() ? reply.getAsJsonObject().get("system") : null;
            // The reply must be a top-level object whose system member is itself an object; a JSON
            // array or {"system":"x"} gives null and is reported as a bad reply.
            systemData = system != null && system.isJsonObject() ? gson.fromJson(reply, SystemData.class) : null;
        } catch (JsonParseException e) {
            badReply(app, url, e);
            return;
        }
        if (systemData == null) {
            badReply(app, url, null);
            return;
        }
        // The same system found through the hub and through the cloud is one entry.
        final String key = systemData.system.name != null ? systemData.system.name : url;
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    int status = AppState.appStatus.get();
                    if (status == 1 || status == 3) {
                        String inUse = appState.data.system.name;
                        // A reply with a different name, arriving over the same route as the
                        // system in use, is taken as that system under a new name and applied. A
                        // differently named reply over the other route is only remembered.
                        boolean renamed = !key.equals(inUse) && throughCloud == inUseThroughCloud(app);
                        appState.systems.remember(key, throughCloud);
                        if (key.equals(inUse) || renamed) {
                            appState.updateLocalStoreAndBroadcast(app, systemData, true);
                        }
                        // While a system is in use, this return skips systemDataUpdate, which is
                        // broadcast only after a found system is added.
                        return;
                    }
                    appState.systems.add(key, systemData);
                    appState.systems.remember(key, throughCloud);
                }
                broadcast(app, "systemDataUpdate");
            }
        });
    }

    private void pollPart(Context context, final String part) {
        final Context app = context.getApplicationContext();
        // The part name becomes the command by capitalising its first letter: "myLights" gives
        // getMyLights, "system" gives getSystem and "aircons" gives getAircons.
        final String command = "get" + Character.toUpperCase(part.charAt(0)) + part.substring(1);
        run(new Runnable() {
            @Override
            public void run() {
                // hubUrl chooses the route when the task runs, unlike sendCommand, which chooses
                // it when queueing.
                String body = get(app, hubUrl(app, command, null));
                if (body != null) {
                    applyPart(app, part, body);
                }
            }
        });
    }

    /** Puts one part of the hub's document (e.g. "myLights") into the data in use, on the main thread. */
    private void applyPart(final Context app, final String part, String body) {
        final JsonElement value;
        try {
            // Parsing here, on the request thread, lets a bad body be reported without touching
            // AppState.
            value = JsonParser.parseString(body);
        } catch (JsonParseException e) {
            badReply(app, part, e);
            return;
        }
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                synchronized (AppState.class) {
                    int status = AppState.appStatus.get();
                    // A reply that arrives after the system stopped being in use is dropped.
                    if (status != 1 && status != 3) {
                        return;
                    }
                    AppState appState = AppState.getInstance();
                    try {
                        // The whole in-use data is turned into a tree, its member for the part is
                        // replaced by the reply, and the tree is read back. Everything else is
                        // kept: for example, a getMyLights reply replaces only myLights.
                        JsonObject merged = gson.toJsonTree(appState.data).getAsJsonObject();
                        merged.add(part, value);
                        appState.updateLocalStoreAndBroadcast(app, gson.fromJson(merged, SystemData.class), true);
                    } catch (JsonParseException e) {
                        badReply(app, part, e);
                    }
                }
            }
        });
    }

    /**
     * Walks data.myMonitors.monitors. Any missing or non-object level yields a new empty object
     * rather than null, so callers can iterate and call has without checks.
     */
    private static JsonObject monitorsOf(JsonElement data) {
        if (data != null && data.isJsonObject()) {
            JsonElement myMonitors = data.getAsJsonObject().get("myMonitors");
            if (myMonitors != null && myMonitors.isJsonObject()) {
                JsonElement monitors = myMonitors.getAsJsonObject().get("monitors");
                if (monitors != null && monitors.isJsonObject()) {
                    return monitors.getAsJsonObject();
                }
            }
        }
        return new JsonObject();
    }

    private void badReply(Context app, String what, Exception e) {
        // e is null when the reply parsed but held no system data.
        Log.w(TAG, "Bad reply to " + what + (e == null ? "" : ": " + e));
        broadcast(app, "connectionIssue");
    }

    private static String url(String address, String command, String args) {
        // The address and command are not encoded; with command setMonitor and args json={}, the
        // URL ends in /setMonitor?json=%7B%7D.
        String url = "http://" + address + "/" + command;
        if (args != null && !args.isEmpty()) {
            url += "?" + encodeArgs(args);
        }
        return url;
    }

    /**
     * Encodes "name=value&amp;name=value" for a URL. Only an '&amp;' that starts a new "name=" splits
     * the arguments, so a value (a name, a JSON text) may hold '&amp;', '=' or spaces. Callers hand
     * their values plain: this is the one place they are encoded.
     */
    static String encodeArgs(String args) {
        StringBuilder sb = new StringBuilder();
        // The lookahead splits only at an '&' followed directly by an identifier and '=', so
        // "name=Tom & Jerry&id=2" gives "name=Tom & Jerry" and "id=2".
        for (String pair : args.split("&(?=[A-Za-z_][A-Za-z0-9_]*=)")) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Only the first '=' splits name from value, so a value may hold further '='. A piece
            // without '=' is encoded whole, with no '=' added.
            int eq = pair.indexOf('=');
            if (eq < 0) {
                encode(sb, pair);
            } else {
                encode(sb, pair.substring(0, eq));
                sb.append('=');
                encode(sb, pair.substring(eq + 1));
            }
        }
        return sb.toString();
    }

    private static void encode(StringBuilder sb, String s) {
        for (byte raw : s.getBytes(StandardCharsets.UTF_8)) {
            int b = raw & 0xff;
            // Each UTF-8 byte of an ASCII letter, a digit or one of -_.~!*'() is kept; every other
            // byte becomes %XX in upper-case hex, so a space gives %20, '{' gives %7B and 'é'
            // gives %C3%A9. The b < 0x80 test stops isLetterOrDigit from accepting a byte such as
            // 0xE9 taken from a multibyte sequence.
            if (b < 0x80 && (Character.isLetterOrDigit(b) || "-_.~!*'()".indexOf(b) >= 0)) {
                sb.append((char) b);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
        }
    }
}
