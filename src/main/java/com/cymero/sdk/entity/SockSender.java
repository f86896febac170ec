/*
 * Sends UDP packets on its own looper thread. Each sendData call posts one send to a Handler bound
 * to this thread's Looper, so sends run in call order and off the caller's thread. start() must
 * run before the first sendData, because getLooper() returns a looper only once the thread is
 * alive.
 */
package com.cymero.sdk.entity;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class SockSender extends HandlerThread {
    private static final String TAG = "SockSender";

    private Handler ssHandler = null;

    public SockSender(String name) {
        super(name);
    }

    public void sendData(final DatagramSocket sock, final DatagramPacket pack) {
        if (ssHandler == null) {
            ssHandler = new Handler(getLooper());
        }
        ssHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null socket or an IOException drops the packet silently; the caller gets
                    // no signal.
                    if (sock != null) {
                        sock.send(pack);
                    }
                } catch (IOException e1) {
                }
            }
        });
    }
}
