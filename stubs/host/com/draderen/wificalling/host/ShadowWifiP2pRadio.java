/*
 * Stand-in for the phone's Wi-Fi Direct radio, for the Robolectric host. It builds on Robolectric's
 * ShadowWifiP2pManager and adds what the app calls and that shadow lacks: a group created on one
 * channel is found by another channel's discovery, and a connect to it brings the connection
 * broadcast and the group owner's address on this machine (loopback) and puts the channel in that
 * group until it removes it. With Wi-Fi off, discovery fails as busy.
 */
package com.draderen.wificalling.host;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(WifiP2pManager.class)
public class ShadowWifiP2pRadio extends ShadowWifiP2pManager {
    /** The groups on the air, each as its owner device, by the channel that created it. */
    private static final Map<WifiP2pManager.Channel, WifiP2pDevice> groups = new LinkedHashMap<>();
    private static int groupsMade;
    /** The run the groups belong to: each run of the app starts with its own application. */
    private static Application run;

    private static Map<WifiP2pManager.Channel, WifiP2pDevice> groups() {
        if (run != RuntimeEnvironment.getApplication()) {
            run = RuntimeEnvironment.getApplication();
            groups.clear();
            groupsMade = 0;
        }
        return groups;
    }

    @Implementation
    @Override
    protected void createGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        super.createGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Map<WifiP2pManager.Channel, WifiP2pDevice> onAir = groups();
                WifiP2pDevice owner = new WifiP2pDevice();
                groupsMade++;
                owner.deviceName = "Phone " + groupsMade;
                owner.deviceAddress = String.format("02:00:00:00:00:%02x", groupsMade);
                owner.groupCapability = 1; // group owner
                owner.status = WifiP2pDevice.AVAILABLE;
                onAir.put(channel, owner);
                if (listener != null) listener.onSuccess();
            }

            @Override
            public void onFailure(int reason) {
                if (listener != null) listener.onFailure(reason);
            }
        });
    }

    @Implementation
    @Override
    protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        groups().remove(channel);
        setGroupInfo(channel, null);
        super.removeGroup(channel, listener);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        if (!wifi.isWifiEnabled() && listener != null) post(() -> listener.onFailure(WifiP2pManager.BUSY));
        else answer(listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        // Reports success and changes no state here, while on a phone it ends an active peer
        // discovery.
        answer(listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(listener);
    }

    /** Lists the groups that other channels created. */
    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        ArrayList<WifiP2pDevice> found = new ArrayList<>();
        for (Map.Entry<WifiP2pManager.Channel, WifiP2pDevice> group : groups().entrySet()) {
            // Only owners of groups made through this class are listed, never other nearby devices
            // as on a phone, and the calling channel's own group is skipped.
            if (group.getKey() != channel) found.add(new WifiP2pDevice(group.getValue()));
        }
        post(() -> listener.onPeersAvailable(new WifiP2pDeviceList(found)));
    }

    @Implementation
    @Override
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        WifiP2pGroup joined = new WifiP2pGroup();
        for (WifiP2pDevice owner : groups().values()) {
            // Only an owner made here can be joined; any other address fails with ERROR, whereas
            // on a phone a connect to any peer starts group negotiation.
            if (owner.deviceAddress.equals(config.deviceAddress)) joined.setOwner(owner);
        }
        if (joined.getOwner() == null) {
            post(() -> listener.onFailure(WifiP2pManager.ERROR));
            return;
        }
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        // Loopback stands in for the group owner's address on the Wi-Fi Direct network, so both
        // sides talk within this one machine.
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        setConnectionInfo(channel, info);
        super.connect(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                setGroupInfo(channel, joined);
                if (listener != null) listener.onSuccess();
                NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
                Intent changed = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
                changed.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network);
                changed.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info);
                // The broadcast carries only the network and connection info, without the group
                // extra a phone also sends.
                RuntimeEnvironment.getApplication().sendBroadcast(changed);
            }

            @Override
            public void onFailure(int reason) {
                if (listener != null) listener.onFailure(reason);
            }
        });
    }

    private static void answer(WifiP2pManager.ActionListener listener) {
        if (listener != null) post(listener::onSuccess);
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
