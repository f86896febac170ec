/*
 * Keeps a connected or not-connected view of the device network and reports transitions to
 * Controller.onPPPStateTurnOn. The constructor and each received connectivity broadcast refresh
 * the flags through syncActiveNetworkInfo. The receiver compares the new flags and Wi-Fi SSID with
 * their previous values and sends (true, false) for a fresh connection, (false, false) for a loss,
 * and a throttled (true, true) for a broadcast that changes nothing. stopReceiver reports the
 * network down and drops the receiver, so that startReceiver can register a new one.
 * isNetworkConnected reads the same flags.
 */
package com.cymero.sdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;

import com.cymero.sdk.entity.TLLogger;

public class NetiMan {
    private static final String  TAG = "neti";
    /**
     * Minimum gap between the (true, true) notifications sent by notifyNetworkChange; unchanged
     * broadcasts inside this window are dropped.
     */
    private final static long NETWORK_CHANGE_THRESHOLD_MS = 30 * 1000L;

    private Context  mContext;
    private NetworkConnectivity    networkConnectivityListener = null;
    private boolean  wifiConnected = false;
    private boolean  mobileConnected = false;
    private String   wifiSSID = null;
    /**
     * Makes the first broadcast handled after startReceiver report the current state even when the
     * flags did not change; onReceive clears it at the end of every call.
     */
    private boolean  firstStateReceived = true;

    NetiMan(Context c){
        // The application context keeps a registered receiver from being tied to the caller's
        // context. The initial sync lets isNetworkConnected answer before any broadcast arrives.
        mContext = c.getApplicationContext();
        syncActiveNetworkInfo();
    }

    /**
     * Each override only calls the base method, so a callback registered through
     * registerNetworkListener changes no state here.
     */
    @SuppressLint("NewApi")
    private class TLNetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
        }

        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
        }

        @Override
        public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
        }

        @Override
        public void onLosing(@NonNull Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
        }

        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
        }
    }

    private void registerNetworkListener(){
        if (mContext == null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .build();
        manager.registerNetworkCallback(request, new TLNetworkCallback());
    }

    /**
     * Any active network that is connected or connecting is recorded as mobile, and wifiConnected
     * is set false in both branches. A null ConnectivityManager, or no active network, clears both
     * flags.
     */
    private void syncActiveNetworkInfo(){
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = null;
        if(connectivityManager != null) {
            netInfo = connectivityManager.getActiveNetworkInfo();
        }
        if(netInfo != null && netInfo.isConnectedOrConnecting()){
            //TODO: distinguish wifi and mobile network
            this.mobileConnected = true;
            this.wifiConnected = false;
        }else{
            this.mobileConnected = false;
            this.wifiConnected = false;
        }
    }

    boolean isNetworkConnected(){
        return (this.wifiConnected || this.mobileConnected);
    }

    /**
     * Does nothing while a receiver is held, so repeated calls keep one receiver and do not reset
     * firstStateReceived.
     */
    void startReceiver() {
        if (this.networkConnectivityListener == null) {
            // The first broadcast after registering reports the initial state
            this.firstStateReceived = true;
            this.networkConnectivityListener = new NetworkConnectivity();
            try {
                mContext.registerReceiver(this.networkConnectivityListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            } catch (Exception e) {
                TLLogger.Log().e(TAG, "Failed to register receiver: " + e.getMessage());
            }
        }
    }

    /**
     * Acts only if a receiver was started. It reports the network down with (false, false) and
     * clears the field so that startReceiver can register again.
     */
    void stopReceiver() {
        if(this.networkConnectivityListener != null) {
            try {
                mContext.unregisterReceiver(this.networkConnectivityListener);
            } catch (Exception e) {
                TLLogger.Log().e(TAG, "Failed to unregister receiver: " + e.getMessage());
            }
            this.networkConnectivityListener = null;
            Controller.onPPPStateTurnOn(false, false);
        }
    }

    private class NetworkConnectivity extends BroadcastReceiver {
        /**
         * Held per receiver instance, so a receiver created by a later startReceiver starts at 0
         * and its first throttled notification passes at once.
         */
        private long lastNetiChangedTs = 0;

        private void notifyInitNetwork(){
            Controller.onPPPStateTurnOn(true,false);
        }

        private void notifyNetworkBroken(){
            Controller.onPPPStateTurnOn(false, false);
        }

        /**
         * Throttles by wall-clock time. For example, an unchanged broadcast at time T notifies and
         * stores T; one at T+15 s is dropped because 15 s < 30 s; one at T+35 s notifies and
         * stores T+35 s.
         */
        private void notifyNetworkChange(){
            long cur = System.currentTimeMillis();
            if( (cur - lastNetiChangedTs) >= NETWORK_CHANGE_THRESHOLD_MS ){
                lastNetiChangedTs = cur;
                Controller.onPPPStateTurnOn(true, true);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Locks the receiver so that the snapshot, the sync and the flag updates of one
            // broadcast are not interleaved with those of another.
            synchronized (this) {
                // Snapshots the old flags and SSID before syncActiveNetworkInfo overwrites them,
                // because every decision below compares against these values.
                boolean wifiBefore = NetiMan.this.wifiConnected;
                boolean mobileBefore = NetiMan.this.mobileConnected;
                String ssidBefore = NetiMan.this.wifiSSID;
                syncActiveNetworkInfo();
                TLLogger.Log().i(TAG, "on receive network changed. first time: " + NetiMan.this.firstStateReceived +
                        ", wifi: " + wifiBefore + " -> " + NetiMan.this.wifiConnected +
                        ", mobile: " + mobileBefore + " -> " + NetiMan.this.mobileConnected);
                if(NetiMan.this.wifiConnected){
                    // Get the SSID of the now active WIFI connection
                    WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
                    try {
                        WifiInfo wInfo = wifiManager.getConnectionInfo();
                        NetiMan.this.wifiSSID = wInfo.getSSID();
                        TLLogger.Log().i(TAG, "get wifi ssid: " + NetiMan.this.wifiSSID + ", before was:" + ssidBefore);
                    } catch (Exception e) {
                        TLLogger.Log().e(TAG, "Failed to get WiFi info: " + e.getMessage());
                        NetiMan.this.wifiSSID = null;
                    }
                }else{
                    NetiMan.this.wifiSSID = null;
                }
                // A flip of either flag takes priority over the SSID and first-state checks. For
                // example, mobile going from false to true sends (true, false), and from true to
                // false sends (false, false).
                if(wifiBefore != NetiMan.this.wifiConnected || mobileBefore != NetiMan.this.mobileConnected){
                    //initNetwork
                    if(NetiMan.this.wifiConnected || NetiMan.this.mobileConnected){
                        notifyInitNetwork();
                    }else{
                        notifyNetworkBroken();
                    }
                }else{
                    // Connection state unchanged, but the SSID may have changed
                    if(NetiMan.this.wifiSSID != null && !NetiMan.this.wifiSSID.equals(ssidBefore)){
                        notifyInitNetwork();
                    }else {
                        // With flags and SSID unchanged, the first broadcast reports the current
                        // state, and later ones only pass through the throttle in
                        // notifyNetworkChange.
                        if (NetiMan.this.firstStateReceived) {
                            if (NetiMan.this.wifiConnected || NetiMan.this.mobileConnected) {
                                notifyInitNetwork();
                            } else {
                                notifyNetworkBroken();
                            }
                        } else {
                            notifyNetworkChange();
                        }
                    }
                }
                // Cleared after every broadcast whichever branch ran, so only one call per
                // registration takes the first-state path.
                NetiMan.this.firstStateReceived = false;
            }
        }
    }
}
