/*
 * Answers questions about the current network (connected, type, metered) and tells registered
 * listeners when the system reports a connectivity change. The constructor registers a receiver
 * for CONNECTIVITY_ACTION, and destroy must be called to unregister it. Every query goes through
 * getNetworkInfo, which on Android N and later prefers the network bound to the process and
 * returns null for types other than Bluetooth, Ethernet, mobile, Wi-Fi and WiMAX. Factory.create
 * builds an instance from the application context's system services.
 */
package net.melvirix.android.jade.service.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.net.ConnectivityManagerCompat;

import java.util.ArrayList;
import java.util.List;

public class NetworkConnectivityMonitor {
    private static final String TAG = NetworkConnectivityMonitor.class.getSimpleName();
    private final Context mContext;
    private final ConnectivityManager mConnectivityManager;
    private final TelephonyManager mTelephonyManager;
    /**
     * Guarded by its own lock, separate from the instance lock taken by the synchronized queries.
     */
    private final List<NetworkChangedListener> mNetworkChangedListenerList;
    private final BroadcastReceiver mConnectionBroadcastReceiver;

    public NetworkConnectivityMonitor(Context context,
                                      ConnectivityManager connectivityManager,
                                      TelephonyManager telephonyManager) {
        mContext = context;
        mConnectivityManager = connectivityManager;
        mTelephonyManager = telephonyManager;
        mNetworkChangedListenerList = new ArrayList<>();
        // Registered at once, so changes are delivered from construction until destroy.
        mConnectionBroadcastReceiver = new NetworkChangedReceiver();

        mContext.registerReceiver(mConnectionBroadcastReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Call once; unregistering the same receiver a second time throws IllegalArgumentException.
     */
    public void destroy() {
        mContext.unregisterReceiver(mConnectionBroadcastReceiver);
    }

    public void registerNetworkChangeListener(NetworkChangedListener listener) {
        synchronized (mNetworkChangedListenerList) {
            mNetworkChangedListenerList.add(listener);
        }
    }

    public void unregisterNetworkChangeListener(NetworkChangedListener listener) {
        synchronized (mNetworkChangedListenerList) {
            mNetworkChangedListenerList.remove(listener);
        }
    }

    /**
     * Returns true if there is an active network connection (either unmetered or metered).
     */
    public synchronized boolean isConnected() {
        return isConnected(getNetworkInfo());
    }

    /**
     * Returns true if the device is connected to Wifi.
     */
    public synchronized boolean isWifiConnected() {
        // Compares only the type of the supported network, not whether it is connected.
        return getConnectivityType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Returns the connection type.
     */
    public synchronized int getConnectivityType() {
        NetworkInfo networkInfo = getNetworkInfo();
        // -1 means no active network, or one of an unsupported type.
        return networkInfo != null ? networkInfo.getType() : -1;
    }

    /**
     * Returns the connection subtype, or -1 if there is no supported active network.
     */
    public synchronized int getConnectivitySubtype() {
        NetworkInfo networkInfo = getNetworkInfo();
        return networkInfo != null ? networkInfo.getSubtype() : -1;
    }

    /**
     * Returns true if there is an active Wifi or Ethernet connection and the network is unmetered.
     */
    public synchronized boolean isUnmeteredWifiOrEthernetConnected() {
        // Example: a connected metered Wi-Fi gives false here but true from
        // isMobileOrMeteredConnected.
        boolean meteredNetwork = isActiveNetworkMetered();
        NetworkInfo networkInfo = getNetworkInfo();
        if (!isConnected(networkInfo)) return false;
        int connectivityType = networkInfo.getType();
        return (!meteredNetwork && (connectivityType == ConnectivityManager.TYPE_WIFI || connectivityType
                == ConnectivityManager.TYPE_ETHERNET));
    }

    /**
     * Returns true if there is an active unmetered Wifi connection.
     */
    public synchronized boolean isUnmeteredWifiConnected() {
        // Reads the metered flag from ConnectivityManagerCompat rather than
        // isActiveNetworkMetered, so a network bound to the process is not consulted for it here.
        boolean meteredNetwork = ConnectivityManagerCompat.isActiveNetworkMetered(mConnectivityManager);
        NetworkInfo networkInfo = getNetworkInfo();
        if (!isConnected(networkInfo)) return false;
        return (!meteredNetwork && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Returns true if there is an active unmetered Ethernet connection.
     */
    public synchronized boolean isUnmeteredEthernetConnected() {
        boolean meteredNetwork = isActiveNetworkMetered();
        NetworkInfo networkInfo = getNetworkInfo();
        if (!isConnected(networkInfo)) return false;
        return !meteredNetwork && networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
    }

    /**
     * Returns true if there is an active mobile or metered connection.
     */
    public synchronized boolean isMobileOrMeteredConnected() {
        boolean meteredNetwork = isActiveNetworkMetered();
        NetworkInfo networkInfo = getNetworkInfo();
        if (!isConnected(networkInfo)) return false;
        int connectivityType = networkInfo.getType();
        // Any metered connection counts, whatever its type; a connected unmetered Wi-Fi or
        // Ethernet gives false.
        return connectivityType == ConnectivityManager.TYPE_MOBILE || connectivityType == ConnectivityManager.TYPE_WIMAX
                || connectivityType == ConnectivityManager.TYPE_BLUETOOTH || meteredNetwork;
    }

    public synchronized boolean isActiveNetworkMetered() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return isActiveNetworkMeteredV24();
        else
            return isActiveNetworkMeteredV16();
    }
    @RequiresApi(VERSION_CODES.N)
    private boolean isActiveNetworkMeteredV24() {
        // Prefer the network bound to this process, if any.
        Network network = mConnectivityManager.getBoundNetworkForProcess();
        if (network == null) {
            return mConnectivityManager.isActiveNetworkMetered();
        } else {
            Log.d(TAG, "Network bound to process: " + network);
            NetworkCapabilities capabilities = mConnectivityManager.getNetworkCapabilities(network);
            // A bound network whose capabilities cannot be read is reported as unmetered.
            if (capabilities != null) {
                return !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            }
            return false;
        }
    }

    private boolean isActiveNetworkMeteredV16() {
        // If device is running Android pre-Nougat.
        return mConnectivityManager.isActiveNetworkMetered();
    }

    public synchronized int getConnectedMobileDataType() {
        // Returns the telephony network type directly, whatever the active connection is.
        return mTelephonyManager.getNetworkType();
    }

    public synchronized NetworkInfo getNetworkInfo() {
        NetworkInfo activeNetworkInfo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            activeNetworkInfo = getNetworkInfoV24();
        else
            activeNetworkInfo = getNetworkInfoV16();
        // Unsupported types become null, so every caller treats them as no connection.
        return isSupportedNetworkType(activeNetworkInfo) ? activeNetworkInfo : null;
    }

    @RequiresApi(VERSION_CODES.N)
    private NetworkInfo getNetworkInfoV24() {
        NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        // A bound network wins over the default active network whenever the system returns info
        // for it.
        NetworkInfo boundNetworkInfo = mConnectivityManager.getNetworkInfo(mConnectivityManager.getBoundNetworkForProcess());
        if (boundNetworkInfo != null) {
            Log.d(TAG, "Network bound to process: " + boundNetworkInfo);
            return boundNetworkInfo;
        }

        return activeNetworkInfo;
    }

    private NetworkInfo getNetworkInfoV16() {
        return mConnectivityManager.getActiveNetworkInfo();
    }

    private void handleNetworkStateChange() {
        // Listeners run while the list lock is held, so an onNetworkChange that registers or
        // unregisters changes the list during the loop, and the for-each over ArrayList can then
        // throw ConcurrentModificationException.
        synchronized (mNetworkChangedListenerList) {
            Log.d(TAG, "Network state changed: " + getNetworkInfo());
            for (NetworkChangedListener listener : mNetworkChangedListenerList) {
                listener.onNetworkChange();
            }
        }
    }

    private static boolean isSupportedNetworkType(NetworkInfo networkInfo) {
        if (networkInfo == null) return false;
        int connectivityType = networkInfo.getType();
        return connectivityType == ConnectivityManager.TYPE_BLUETOOTH ||
                connectivityType == ConnectivityManager.TYPE_ETHERNET ||
                connectivityType == ConnectivityManager.TYPE_MOBILE ||
                connectivityType == ConnectivityManager.TYPE_WIFI ||
                connectivityType == ConnectivityManager.TYPE_WIMAX;
    }

    private static boolean isConnected(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.isConnected();
    }

    private class NetworkChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, since the receiver was registered without a handler.
            handleNetworkStateChange();
        }
    }

    public static class Factory {
        /**
         * Uses the application context for the receiver and the system services, so the monitor is
         * not bound to an activity's lifetime.
         */
        public static NetworkConnectivityMonitor create(Context context) {
            final Context appContext = context.getApplicationContext();
            final ConnectivityManager connectivityManager = (ConnectivityManager) appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            final TelephonyManager telephonyManager = (TelephonyManager) appContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            return new NetworkConnectivityMonitor(appContext, connectivityManager,
                    telephonyManager);
        }
    }

    public interface NetworkChangedListener {
        /**
         * Carries no details; listeners query the monitor for the new state.
         */
        public void onNetworkChange();
    }
}
