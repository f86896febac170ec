/*
 * Runs one TCP connection on its own thread. run connects with a 15-second timeout and reports
 * THRD_OK, then reads into a 256-byte buffer. Each chunk goes to the callback as THRD_OUT until
 * end of stream, an I/O error or stopTcp. On loop exit it closes the streams and reports THRD_EXIT
 * unless stopTcp ran; a failed connect reports THRD_FAIL. Writes go through sendData, queued on
 * one writer thread, or through sendDataNow on the caller's thread.
 */
package com.evnelix.utils;

import com.cymero.sdk.entity.TLLogger;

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

public class MyTcpSocket extends Thread {
    private static final String TAG = "tsock";

    /**
     * Seconds; multiplied by 1000 because Socket.connect takes milliseconds.
     */
    private static final int TCP_CONNECT_SEC = 15;

    /**
     * First argument of onTcpState. THRD_OUT comes with data and its length; the others come with
     * null and 0.
     */
    public interface SockThrd {
        int THRD_FAIL = -1;
        int THRD_OK = 1;
        int THRD_OUT = 2;
        int THRD_EXIT = 4;
    }

    private String strAddr = null;
    private int ipPort = 0;

    private Socket socket = null;
    private InputStream inStream = null;
    private OutputStream outStream = null;

    public interface OnTcpResp {
        void onTcpState(int code, byte[] response, int length);
    }

    private OnTcpResp tcpSockCB = null;

    /**
     * volatile so a stopTcp call on another thread is seen by the read loop. It also decides
     * whether THRD_EXIT is reported.
     */
    private volatile boolean alived = false;

    /**
     * Reused for every read, and the next read overwrites it. A callback that keeps the bytes must
     * copy them before returning.
     */
    private byte[] rcvBuff = new byte[256];

    // one writer thread at most, started when needed, so writes keep the order of sendData
    private final Executor writer = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Nothing connects until start() runs the thread.
     */
    public MyTcpSocket(String strAddr, int ipPort, OnTcpResp callback) {
        this.strAddr = strAddr;
        this.ipPort = ipPort;
        tcpSockCB = callback;
    }

    /**
     * Closes from the caller's thread. A read blocked in run then throws, and the loop ends.
     * Because alived is still true, THRD_EXIT is reported.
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
            if (socket != null) {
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
            InetSocketAddress socketAddress = new InetSocketAddress(strAddr, ipPort);
            socket = new Socket();
            socket.connect(socketAddress, TCP_CONNECT_SEC * 1000);
            int port = socket.getLocalPort();
            TLLogger.Log().i(TAG, "new tcp socket at port: " + port + " conn = " + socket.isConnected());
            // 0 means reads block without a timeout; only data, end of stream, a close or
            // shutdownInput wakes the loop.
            socket.setSoTimeout(0);
            inStream = socket.getInputStream();
            outStream = socket.getOutputStream();
        } catch (UnknownHostException e) {
            socket = null;
        } catch (IOException e) {
            TLLogger.Log().e(TAG, "make tcp socket failed.");
            socket = null;
        } catch (Throwable throwable) {
            TLLogger.Log().e(TAG, "error happened.");
            throwable.printStackTrace();
            socket = null;
        }

        // Any exception during connect leaves socket null and takes the THRD_FAIL branch.
        if (socket != null) {
            if (tcpSockCB != null) {
                tcpSockCB.onTcpState(SockThrd.THRD_OK, null, 0);
            }
            while (!Thread.currentThread().isInterrupted() && alived) {
                try {
                    int read = -1;
                    // read returns -1 at end of stream, which ends the loop; zero-byte reads are
                    // not passed on.
                    if (null != socket && null != inStream && (read = inStream.read(rcvBuff, 0, rcvBuff.length)) >= 0) {
                        if (read > 0) {
                            tcpSockCB.onTcpState(SockThrd.THRD_OUT, rcvBuff, read);
                        }
                    } else {
                        break;
                    }
                } catch (IOException e) {
                    break;
                }
            }

            try {
                if (null != inStream) {
                    inStream.close();
                    inStream = null;
                }
                if (null != outStream) {
                    outStream.close();
                    outStream = null;
                }
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (IOException e) {
            }

            // Only a loop that ended on its own reports THRD_EXIT; after stopTcp, alived is
            // already false and no callback fires.
            if (alived) {
                alived = false;
                tcpSockCB.onTcpState(SockThrd.THRD_EXIT, null, 0);
            }
            TLLogger.Log().i(TAG, "tcp thread exited.");
        } else {
            tcpSockCB.onTcpState(SockThrd.THRD_FAIL, null, 0);
            alived = false;
        }
    }

    /**
     * The array is not copied; it is read only when the writer thread runs, so the caller must
     * leave it unchanged until then. Tasks run one at a time in call order. If outStream is null
     * by then, the bytes are dropped.
     */
    public void sendData(final byte[] data, final int length) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                TLLogger.Log().i("lgna", "send " + length);
                try {
                    OutputStream out = outStream;
                    if (null != out) {
                        out.write(data, 0, length);
                        out.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Writes on the calling thread and skips the queue, so its bytes can land between or inside
     * queued sendData writes.
     */
    public void sendDataNow(byte[] data, int length) {
        try {
            OutputStream out = outStream;
            if (null != out) {
                out.write(data, 0, length);
                out.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * shutdownInput makes a blocked read return end of stream, and interrupt covers the loop
     * condition. The run thread then closes the socket itself.
     */
    public void stopTcp() {
        alived = false;
        try {
            if (null != socket) {
                socket.shutdownInput();
            }
        } catch (IOException e) {
        }

        interrupt();
    }
}
