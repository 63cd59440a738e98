/*
 * Stand-in for the Wi-Fi Direct radio under Robolectric: a shadow of WifiP2pManager that adds what
 * Robolectric's own shadow lacks. Discovery succeeds unless a test has said it fails, requestPeers
 * answers the devices in range that the host's side has set, and stopping discovery or cancelling
 * a connection succeeds. Listeners are called on the main looper, as the radio's would be.
 */
package com.quarivia.soundseeder.radio;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(WifiP2pManager.class)
public class ShadowWifiDirectRadio extends ShadowWifiP2pManager {
    /**
     * Static, so every manager instance and every test shares it until reset.
     */
    private static final List<WifiP2pDevice> devicesInRange = new ArrayList<>();
    private static Integer discoveryFailure;

    /** The devices that discovery finds from now on. */
    public static void setDevicesInRange(WifiP2pDevice... devices) {
        devicesInRange.clear();
        devicesInRange.addAll(Arrays.asList(devices));
    }

    /** Makes discovery fail with this reason, from now on. */
    public static void setDiscoveryFailure(int reason) {
        discoveryFailure = reason;
    }

    /** No devices in range and discovery that succeeds, as before the first test. */
    public static void reset() {
        devicesInRange.clear();
        discoveryFailure = null;
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        if (discoveryFailure == null) {
            succeed(listener);
        } else {
            final int reason = discoveryFailure;
            post(() -> listener.onFailure(reason));
        }
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        // Copied when called, so devices set later don't change this answer; the real manager
        // reports what its own scan found.
        final WifiP2pDeviceList peers = new WifiP2pDeviceList(new ArrayList<>(devicesInRange));
        post(() -> listener.onPeersAvailable(peers));
    }

    private static void succeed(WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            post(listener::onSuccess);
        }
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
