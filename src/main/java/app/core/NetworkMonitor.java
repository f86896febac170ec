/*
 * Tells whether the network is usable in two ways: a synchronous check of the active network's
 * capabilities, and an asynchronous probe that sends a GET to the system version URL and passes
 * the outcome to the listener on the main thread. startMonitoring stores the listener, obtains the
 * ConnectivityManager that isNetworkAvailable needs, and registers a callback for internet-capable
 * networks; stopMonitoring unregisters it. The instance is a lazily created singleton, and one
 * listener serves every probe.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalrovo.activity.TL_MainApplication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkMonitor {
    private static NetworkMonitor instance;
    private static final  String  probeUrl = AppInfo.getSysVersionUrl();
    private ConnectivityListener listener;
    private ConnectivityManager connectivityManager;
    /**
     * The same callback object is registered and unregistered, so stopMonitoring can match the
     * registration made by startMonitoring.
     */
    ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {}

                @Override
                public void onLost(Network network) {}
            };

    public static synchronized NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }
        return instance;
    }


    /**
     * Turns the probe outcome into the listener's status flag plus a fixed event text; does
     * nothing when no listener is set.
     */
    private void notifyResult(boolean success) {
        if (success) {
            notifyOnline("check network, service reachable");
        } else {
            notifyOffline("check network, service not reachable");
        }
    }

    /**
     * Runs on a background thread. Any 2xx or 3xx status counts as reachable; an IOException or a
     * timeout (3,000 ms each for connect and read) counts as unreachable. Example: 204 is online,
     * 404 is offline.
     */
    private void probeConnectivity(Handler mainHandler) {
        boolean networkAvailable = false;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(AppInfo.getSysVersionUrl());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            int rc = conn.getResponseCode();
            networkAvailable = (rc >= 200 && rc < 400);
        } catch (IOException e) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

         // Copied into a final local so the lambda can capture it; the result is delivered on the
         // main thread through the handler.
         final boolean r = networkAvailable;
        mainHandler.post(() -> notifyResult(r));
    }

    /**
     * Each call creates its own executor. Calling shutdown right after submitting lets the single
     * task finish and then releases the thread, so repeated probes do not pile up threads.
     */
    public void startProbe() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> probeConnectivity(mainHandler));
        executor.shutdown();
    }

    /**
     * Requires startMonitoring first, because connectivityManager is only set there. On Android 10
     * (Q) and later the active network must also report the internet capability; on earlier
     * versions, having any capabilities object is enough.
     */
    public boolean isNetworkAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                Log.e("tracer>>>>>", "activeNetwork: ====null==");
                return false;
            }

            NetworkCapabilities capabilities =
                    connectivityManager.getNetworkCapabilities(activeNetwork);
            if (capabilities == null) {
                Log.e("tracer>>>>>", "capabilities: ====null==");
                return false;
            }

            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                Log.e("tracer>>>>>", "internet: ====false==");
                return false;
            } else {
                Log.e("tracer>>>>>", "internet: ====ok==");
            }
        } else {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                Log.e("tracer>>>>>", "activeNetwork: ====null==6.0");
                return false;
            }

            NetworkCapabilities capabilities =
                    connectivityManager.getNetworkCapabilities(activeNetwork);

            if (capabilities == null) {
                Log.e("tracer>>>>>", "internet: ====false==6.0");
                return false;
            } else {
                Log.e("tracer>>>>>", "internet: ====ok==6.0");
            }
        }

        return true;
    }

    /**
     * The listener is replaced on every call, but the manager is fetched and the callback
     * registered only once, until stopMonitoring clears the manager.
     */
    public void startMonitoring(ConnectivityListener listener) {
        this.listener = listener;

        if (connectivityManager != null) {
            return;
        }

        connectivityManager =
                (ConnectivityManager)TL_MainApplication.getInstance()
                        .getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkRequest networkRequest =
                new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
    }

    public void stopMonitoring() {
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            // Nulling lets a later startMonitoring register again; isNetworkAvailable cannot be
            // used until then.
            connectivityManager = null;
        }
    }

    private void notifyOnline(String event) {
        if (listener != null) {
            listener.onResult(true, event);
        }
    }

    private void notifyOffline(String event) {
        if (listener != null) {
            listener.onResult(false, event);
        }
    }

    /**
     * status is true when the service is reachable; event is a readable description of the result.
     */
    public interface ConnectivityListener {
        void onResult(boolean status, String event);
    }
}
