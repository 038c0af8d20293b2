/*
 * Starts stubs/hub/HubServer.java as a separate JVM on a free loopback port, serving a temporary
 * copy of stubs/hub/system.json that the caller may edit first, and points the app at it through
 * the hub.address system property. A daemon thread copies the process's merged stdout and stderr
 * into log, which requested scans under the same lock; document fetches the live JSON over HTTP.
 * Call stop when done to end the process and clear the property.
 */
package com.renrilin.advantage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Test helper: runs stubs/hub/HubServer.java on a free local port with a fresh copy of its document. */
public class HubStandIn {
    public final int port;
    private final Process process;
    private final List<String> log = new ArrayList<>();

    public HubStandIn() throws Exception {
        this(null);
    }

    /** Runs the stand-in on its document as changed by edit (a test's own system). */
    public HubStandIn(java.util.function.Consumer<JsonObject> edit) throws Exception {
        // Port 0 makes the OS pick a free port; the socket is closed right away so the server
        // process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Each instance works on its own temporary copy, so edits go there and not to
        // stubs/hub/system.json.
        Path document = Files.createTempFile("system", ".json");
        Files.copy(Paths.get("stubs/hub/system.json"), document, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        if (edit != null) {
            JsonObject doc = JsonParser.parseString(Files.readString(document)).getAsJsonObject();
            edit.accept(doc);
            Files.writeString(document, doc.toString());
        }
        // The running JVM's own java binary launches the .java source file directly, with no
        // separate compile step.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, "stubs/hub/HubServer.java", String.valueOf(port), document.toString())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (log) {
                        log.add(line);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        for (int i = 0; i < 200 && !requested("Hub stand-in"); i++) {
            Thread.sleep(50);
        }
        // Any cloud.address left from earlier is cleared alongside setting the hub address.
        System.setProperty("hub.address", "127.0.0.1:" + port);
        System.clearProperty("cloud.address");
    }

    /** True when a logged line contains the text (a request path, for instance). */
    public boolean requested(String text) {
        // Locks the same list the reader thread appends to, so the scan never races an append.
        synchronized (log) {
            for (String line : log) {
                if (line.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The stand-in's whole document as it is now. */
    public JsonObject document() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/getSystemData").openConnection();
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /**
     * Ends the server process and clears hub.address; the temporary document is not deleted.
     */
    public void stop() {
        process.destroy();
        System.clearProperty("hub.address");
    }
}
