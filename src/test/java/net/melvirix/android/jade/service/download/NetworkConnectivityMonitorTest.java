/*
 * Checks how the connectivity monitor classifies the network the system reports: Wi-Fi, mobile,
 * disconnected, a type it does not support, and a network bound to the process. The monitor is
 * created once per test. Each case then swaps the shadowed ConnectivityManager's state and queries
 * the monitor again, so the monitor's answers have to follow the current state rather than what it
 * saw when it was created.
 */
package net.melvirix.android.jade.service.download;

import android.content.Context;
import android.net.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnectivityMonitorTest {
    private Context app;
    private ConnectivityManager connectivity;
    private NetworkConnectivityMonitor monitor;

    @Before
    public void create() {
        app = RuntimeEnvironment.getApplication();
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Built once here; later replacements of the active network must still show up in its
        // answers.
        monitor = NetworkConnectivityMonitor.Factory.create(app);
    }

    /**
     * Builds a NetworkInfo whose detailed state and coarse state agree, CONNECTED or DISCONNECTED.
     * The subtype is 0 and the network is always marked available, so only the type and the
     * connected flag vary between cases.
     */
    private void activeNetwork(int type, boolean connected) {
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void wifiMobileAndNoNetwork() {
        activeNetwork(ConnectivityManager.TYPE_WIFI, true);
        assertTrue(monitor.isConnected());
        assertTrue(monitor.isWifiConnected());
        assertTrue(monitor.isUnmeteredWifiOrEthernetConnected());
        assertFalse(monitor.isMobileOrMeteredConnected());

        activeNetwork(ConnectivityManager.TYPE_MOBILE, true);
        assertTrue(monitor.isConnected());
        assertFalse(monitor.isWifiConnected());
        // Mobile counts as metered here even though no NetworkCapabilities are set for it.
        assertTrue(monitor.isActiveNetworkMetered());
        assertTrue(monitor.isMobileOrMeteredConnected());
        assertFalse(monitor.isUnmeteredWifiOrEthernetConnected());

        activeNetwork(ConnectivityManager.TYPE_WIFI, false);
        assertFalse(monitor.isConnected());
        assertFalse(monitor.isUnmeteredWifiOrEthernetConnected());

        // A network of a type the monitor does not support counts as none.
        activeNetwork(ConnectivityManager.TYPE_VPN, true);
        assertFalse(monitor.isConnected());
        // An unsupported type gives -1, the same answer as when there is no network.
        assertEquals(-1, monitor.getConnectivityType());
    }

    @Test
    public void theNetworkBoundToTheProcessWins() {
        // The active network stays mobile. Every Wi-Fi and unmetered answer below can therefore
        // only come from the bound network.
        activeNetwork(ConnectivityManager.TYPE_MOBILE, true);
        Network bound = ShadowNetwork.newInstance(42);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkCapabilities unmetered = ShadowNetworkCapabilities.newInstance();
        shadowOf(unmetered).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(connectivity).addNetwork(bound, wifi);
        // Unmetered comes from NET_CAPABILITY_NOT_METERED in the bound network's capabilities, not
        // from its type.
        shadowOf(connectivity).setNetworkCapabilities(bound, unmetered);
        connectivity.bindProcessToNetwork(bound);

        assertTrue(monitor.isWifiConnected());
        assertFalse(monitor.isActiveNetworkMetered());
        assertTrue(monitor.isUnmeteredWifiOrEthernetConnected());
    }
}
