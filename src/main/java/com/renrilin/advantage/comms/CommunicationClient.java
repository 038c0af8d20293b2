/*
 * Keeps a background reader of text lines from a TCP port on the loopback address. start checks
 * the port, then a daemon thread connects, reads UTF-8 lines and passes each one, with the
 * application context, to ReceiverDataUartOld.handleMessage. The running flag and the socket field
 * are shared by that thread and stop, so both are volatile. stop clears the flag and closes the
 * current socket, which ends a blocked connect or readLine with an IOException. When reconnect is
 * set, a failed or ended connection is followed by a wait of timeoutMs and a fresh socket, until
 * stop is called.
 */
package com.renrilin.advantage.comms;

import android.content.Context;
import android.util.Log;

import com.renrilin.advantage.ReceiverDataUartOld;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The wall panel's link to the panel's service on the same device: a TCP connection to
 * 127.0.0.1:port. Each line the service sends is a control-board message and is handled like a
 * relayed one (ReceiverDataUartOld). A lost or refused connection is tried again.
 */
public class CommunicationClient implements CommunicationEndpoint {

    private static final String TAG = "CommunicationClient";

    private final Context context;
    private final int port;
    private volatile boolean running;
    private volatile Socket socket;

    public CommunicationClient(Context context, int port) {
        // The application context is kept because the reader thread can outlive any activity that
        // created this client.
        this.context = context.getApplicationContext();
        this.port = port;
    }

    /**
     * Connects on a background thread.
     *
     * @param timeoutMs connect timeout, and the wait before the next attempt
     * @param reconnect try again after a failed or lost connection
     * @throws IOException when the port cannot be used
     */
    public void start(final int timeoutMs, final boolean reconnect) throws IOException {
        // Checked before the thread starts, so a port such as 0 or 70000 reaches the caller as an
        // exception instead of failing on every attempt in the background.
        if (port <= 0 || port > 65535) {
            throw new IOException("bad port " + port);
        }
        running = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    try (Socket s = new Socket()) {
                        // Published before connect, so stop can close the socket while it is still
                        // connecting as well as while it is reading.
                        socket = s;
                        s.connect(new InetSocketAddress("127.0.0.1", port), timeoutMs);
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                        String line;
                        // running is checked before each read, so lines that are still buffered
                        // after stop are no longer handled.
                        while (running && (line = in.readLine()) != null) {
                            ReceiverDataUartOld.handleMessage(context, line);
                        }
                    } catch (IOException e) {
                        Log.d(TAG, "no connection to port " + port + ": " + e.getMessage());
                    }
                    // Cleared once the try-with-resources has closed the socket, so a later stop
                    // finds nothing to close.
                    socket = null;
                    if (running && reconnect) {
                        try {
                            // The same value serves as connect timeout and retry delay: with 2000,
                            // attempts start at least 2 s apart. With 0, Socket.connect waits
                            // without a time limit.
                            Thread.sleep(timeoutMs);
                        } catch (InterruptedException e) {
                            // An interrupt during the wait ends the thread for good, whatever
                            // reconnect says.
                            return;
                        }
                    }
                } while (running && reconnect);
            }
        }, TAG);
        // Daemon, so this thread never keeps the process from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void stop() {
        // The flag is cleared before the close, so the thread sees it when the close wakes it and
        // does not connect again.
        running = false;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.d(TAG, "close: " + e.getMessage());
            }
        }
    }
}
