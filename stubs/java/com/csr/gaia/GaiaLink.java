package com.csr.gaia;

import android.os.Handler;

import java.io.IOException;

/**
 * Stand-in for the vendor GAIA library (not available). The GAIA-over-SPP handset path has no
 * caller in the app, and no GAIA transport exists here: connect always fails with an
 * IOException, so the app reports the handset as not connected; sending without a link fails
 * the same way.
 */
public class GaiaLink {

    public void setReceiveHandler(Handler handler) {
    }

    public void setLogHandler(Handler handler) {
    }

    public void setDataConnectionListener(Object listener) {
    }

    public void connect(String address) throws IOException {
        throw new IOException("no GAIA transport for " + address);
    }

    public void disconnect() throws IOException {
    }

    public void sendCommand(int vendor, int command, int... args) throws IOException {
        throw new IOException("GAIA link not connected");
    }

    public void sendCommand(int vendor, int command, byte[] payload) throws IOException {
        throw new IOException("GAIA link not connected");
    }

    public void registerNotification(Gaia.EventId event) throws IOException {
        throw new IOException("GAIA link not connected");
    }

    public void sendAcknowledgement(GaiaCommand command, Gaia.Status status, int... args) throws IOException {
        throw new IOException("GAIA link not connected");
    }
}
