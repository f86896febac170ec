/*
 * Checks that TcpSock delivers data to a local ServerSocket in send order. Writes made before its
 * streams open are lost, so the test probes with "-" lines until one arrives, then sends 500
 * numbered lines and reads them back.
 */
package com.cymero.sdk.entity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import testing.Backend;

/** The engine's line to the PoC server: what is sent goes out in the order it was sent. */
@RunWith(RobolectricTestRunner.class)
public class TcpSockTest {

    @Test
    public void writesInTheOrderSent() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // Connects to the test's own server on the picked port; the first argument is null
            // here.
            TcpSock sock = new TcpSock(null, "127.0.0.1", server.getLocalPort());
            sock.start();
            try (Socket peer = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.US_ASCII));
                // writes before the streams are open are dropped: probe until one arrives
                Backend.await(() -> {
                    // Each probe is two bytes, "-" and a newline; any probe that did arrive is
                    // skipped later when reading.
                    sock.sendData("-\n".getBytes(), 2);
                    try {
                        // available() only reports bytes already received, so a true result means
                        // the line is open.
                        return peer.getInputStream().available() > 0;
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                });
                for (int i = 0; i < 500; i++) {
                    byte[] line = (i + "\n").getBytes();
                    sock.sendData(line, line.length);
                }
                String got = in.readLine();
                while (got.equals("-")) got = in.readLine();
                assertEquals("0", got);
                for (int i = 1; i < 500; i++) assertEquals(String.valueOf(i), in.readLine());
            } finally {
                sock.stopTcp();
            }
        }
    }
}
