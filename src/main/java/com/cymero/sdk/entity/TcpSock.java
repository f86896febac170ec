/*
 * Runs one TCP connection on its own thread. run() connects with a 15-second timeout and reports
 * success or failure through TulApi.OnTcpState. It then reads up to 256 bytes at a time and passes
 * each non-empty chunk on with state Constants.ON. sendData queues writes on a one-thread executor
 * that uses the output stream opened by run(). stopTcp ends the read loop, and run() then closes
 * the streams and the socket; THRD_EXIT is reported only if the loop ended while alived was still
 * true.
 */
package com.cymero.sdk.entity;

import android.os.Handler;

import com.cymero.sdk.TulApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TcpSock extends Thread {
    private static final String TAG = "tsock";

    private static final int TCP_CONNECT_SEC = 15;

    private String strAddr = null;
    private int ipPort = 0;

    private Handler mHandler = null;

    //tcp socket
    private Socket socket = null;

    private InputStream inStream = null;
    private OutputStream outStream = null;

    /**
     * volatile because stopTcp writes it from another thread while the read loop polls it.
     */
    private volatile boolean alived = false;

    /**
     * Reused for every read and passed to OnTcpState each time, so a chunk's bytes hold only until
     * the next read overwrites them.
     */
    private byte[] rcvBuff = new byte[256];

    // one writer thread at most, started when needed, so writes keep the order of sendData
    private final Executor writer = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public TcpSock(Handler handler, String addr, int port) {
        mHandler = handler;
        strAddr = addr;
        ipPort = port;
    }

    /**
     * The queued write calls this when it runs, not when sendData was called, so a write queued
     * before connect still goes out if the stream is open by the time it runs.
     */
    private static OutputStream getOutStream(TcpSock sock) {
        return sock.outStream;
    }

    /**
     * Closes input, output and socket in that order; an IOException from one close skips the rest.
     */
    public void closeTcp() {
        try {
            if (null != inStream) {
                inStream.close();
                inStream = null;
            }
            if (null != outStream) {
                outStream.close();
                outStream = null;
            }
            if (null != socket) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
        }

    }

    @Override
    public void run() {
        alived = true;
        try {
            InetSocketAddress ipAddr = new InetSocketAddress(strAddr, ipPort);

            socket = new Socket();
            // TCP_CONNECT_SEC * 1000 = 15000 ms; connect blocks this thread for up to that long.
            socket.connect(ipAddr, TCP_CONNECT_SEC * 1000);
            int localPort = socket.getLocalPort();
            TLLogger.Log().i(TAG, "new tcp socket at port: " + localPort + " conn = " + socket.isConnected());

            // set zero to ensure tcp can be used forever.
            socket.setSoTimeout(0);

            inStream = socket.getInputStream();
            outStream = socket.getOutputStream();

        } catch (UnknownHostException e) {
            socket = null;
        } catch (IOException e) {
            TLLogger.Log().e(TAG, "make tcp socket failed.");
            socket = null;
        } catch (Throwable t) {
            TLLogger.Log().e(TAG, "error happened.");
            t.printStackTrace();
            socket = null;
        }
        // Every catch branch nulls socket, so this test alone chooses between the SUCCESSFUL and
        // THRD_FAIL reports.
        if (socket != null) {
            TulApi.OnTcpState(Constants.SUCCESSFUL, null, 0);
        } else {
            TulApi.OnTcpState(Constants.SockThrd.THRD_FAIL, null, 0);
            // Cleared before returning, so no THRD_EXIT follows a failed connect.
            alived = false;
            return;
        }

        // Ends on interrupt, on alived false, at end of stream (read returns -1) or on any
        // IOException.
        while (Thread.currentThread().isInterrupted() == false && alived) {
            try {
                if (socket != null && inStream != null) {
                    int rc = inStream.read(rcvBuff, 0, rcvBuff.length);
                    if (rc >= 0) {
                        // A zero-byte read is not reported; the loop simply reads again.
                        if (rc > 0) {
                            TulApi.OnTcpState(Constants.ON, rcvBuff, rc);
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }

            } catch (IOException e) {
                break;
            }
        }
        // Runs after the loop on every way out of it, so the streams and socket are closed without
        // a closeTcp call.
        try {
            if (inStream != null) {
                inStream.close();
                inStream = null;
            }
            if (outStream != null) {
                outStream.close();
                outStream = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }

        } catch (IOException e) {
        }

        if (alived) {
            alived = false;
            TulApi.OnTcpState(Constants.SockThrd.THRD_EXIT, null, 0);
        }
        TLLogger.Log().i(TAG, "tcp thread exited.");
    }

    public void sendData(final byte[] data, final int length) {
        // Writes run on the writer thread in the order of the calls.
        // Before connect, outStream is null and the data is dropped.
        writer.execute(new Runnable() {
            public void run() {
                try {
                    OutputStream out = getOutStream(TcpSock.this);
                    if (out != null) {
                        out.write(data, 0, length);
                    }
                } catch (IOException e) {
                }

            }
        });

    }

    /**
     * Sets alived first, so that when shutdownInput makes the blocked read return, run() sees it
     * false and skips the THRD_EXIT report. interrupt() alone does not unblock a blocking socket
     * read.
     */
    public void stopTcp() {
        alived = false;

        try {
            if (socket != null) {
                socket.shutdownInput();
            }
        } catch (IOException e) {
        }

        this.interrupt();
    }
}
