/*
 * Connects over classic Bluetooth serial (RFCOMM) to a bonded device picked by name and exchanges
 * newline-terminated ASCII lines with it. The constructor runs findBT, which chooses the device
 * and calls openBT. openBT connects the socket, takes its streams and starts a background reader
 * thread that splits incoming bytes into lines and logs each one through a Handler. sendData
 * writes lines out, and closeBT stops the reader and closes the streams and socket. The adapter
 * sits in a static field, so all instances share it.
 */
package com.cymero.tlDev;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import androidx.annotation.RequiresPermission;

import com.cymero.sdk.entity.TLLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class BluetoothSerial {
    public static final String TAG = "blt.serial";

    private static BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mmDevice = null;
    private BluetoothSocket mmSocket;
    private OutputStream mmOutputStream;
    private InputStream mmInputStream;
    private Thread workerThread;
    /**
     * Holds the bytes of the current incomplete line; readBufferPosition counts them and is reset
     * to 0 at each newline.
     */
    private byte[] readBuffer;
    private int readBufferPosition;
    /**
     * Set by closeBT or by a read error and checked by the worker loop on each pass, so either one
     * ends the reader thread.
     */
    private boolean stopWorker;

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    public BluetoothSerial() {
        try {
            findBT();
            if (mmSocket == null) // findBT opens the link to the device it finds.
                openBT();
        } catch (IOException e) {
            // Errors from openBT are only printed, so construction succeeds even when no link was
            // opened.
            e.printStackTrace();
        }
    }

    void beginListenForData() {
        // The Handler binds to the Looper of the thread calling this method, so the line logging
        // runs on that thread rather than on the worker; without a Looper on the calling thread
        // this constructor throws.
        final Handler handler = new Handler();
        final byte delimiter = 10; //This is the ASCII code for a newline character

        stopWorker = false;
        readBufferPosition = 0;
        readBuffer = new byte[1024];
        workerThread = new Thread(new Runnable() {

            public void run() {
                // Polls available() instead of blocking in read(), so the thread sees stopWorker
                // between polls.
                while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                    try {
                        int bytesAvailable = mmInputStream.available();

                        if (bytesAvailable > 0) {
                            byte[] packetBytes = new byte[bytesAvailable];
                            int bytesRead = mmInputStream.read(packetBytes);
                            TLLogger.Log().i(TAG, "blt socket has: " + bytesAvailable + ", read: " + bytesRead);

                            for (int i = 0; i < bytesAvailable; i++) {

                                byte b = packetBytes[i];
                                // Example: incoming "OK\n" stores 'O' and 'K', then on byte 10
                                // copies those 2 bytes into a string, resets the position and
                                // posts the string for logging; the newline itself is never
                                // stored.
                                if (b == delimiter) {

                                    byte[] encodedBytes = new byte[readBufferPosition];
                                    System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                    final String data = new String(encodedBytes, "US-ASCII");
                                    readBufferPosition = 0;

                                    handler.post(new Runnable() {
                                        public void run() {
                                            TLLogger.Log().i(TAG, "bt socket get: " + data);
                                        }

                                    });
                                } else if (readBufferPosition < readBuffer.length) {
                                    readBuffer[readBufferPosition++] = b;
                                }
                            }
                        }
                    } catch (IOException ex) {
                        // Any read error, such as one from a socket closed by closeBT, ends the
                        // loop.
                        stopWorker = true;
                    }
                }
            }

        });

        workerThread.start();
    }

    void closeBT() throws IOException {
        // The flag is set before closing so the worker leaves its loop; this expects openBT to
        // have set the streams and socket.
        stopWorker = true;
        mmOutputStream.close();
        mmInputStream.close();
        mmSocket.close();
        TLLogger.Log().i(TAG, "Bluetooth Closed");

    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    void findBT() {
        // With no adapter or a disabled one, this returns early and mmDevice stays null, so openBT
        // later opens nothing.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                return;
            }
        } else {
            TLLogger.Log().i(TAG, "No bluetooth adapter available");
            return;
        }

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                TLLogger.Log().i(TAG, "device name " + device.getName());
                // The first bonded device whose name exactly matches one of these two is chosen
                // and connected at once, and the loop stops there.
                if (device.getName().equals("QH-W1") || device.getName().equals("Blu-PTT")) {
                    mmDevice = device;
                    try {
                        openBT();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
        TLLogger.Log().i(TAG, "Bluetooth Device Found");
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    void openBT() throws IOException {
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //Standard Serial Port Service ID
        // Needs mmDevice set by findBT; without one nothing is opened. connect() blocks until it
        // connects or throws.
        if (mmDevice == null)
            return;
        mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
        mmSocket.connect();
        TLLogger.Log().i(TAG, "blt socket isConnected() = " + mmSocket.isConnected());
        TLLogger.Log().i(TAG, "blt socket getRemoteDevice() = " + mmSocket.getRemoteDevice());

        // The streams must be set before beginListenForData, because its thread starts reading
        // mmInputStream immediately.
        mmOutputStream = mmSocket.getOutputStream();
        mmInputStream = mmSocket.getInputStream();

        beginListenForData();
        TLLogger.Log().i(TAG, "Bluetooth Opened");
    }

    void sendData(String msg) throws IOException {
        // The appended newline matches the delimiter the reader splits on; getBytes uses the
        // platform default charset, and openBT must have set mmOutputStream.
        msg += "\n";
        mmOutputStream.write(msg.getBytes());
        TLLogger.Log().i(TAG, "Data Sent");
    }

}
