/*
 * Joins a Wi-Fi Direct group that another device owns and runs a two-way voice call with it over
 * UDP. A timer thread posts pollPeers to the main thread every five seconds. Each poll moves a
 * staged set of int flags forward: discovery, a dialog listing group-owner peers, then a connect
 * request to the chosen one. When a connected P2P broadcast arrives after a successful connect,
 * the receiver stores the owner's address and starts three workers: PCM capture and send, local
 * receive and playback, and a heartbeat. Back, pause and the end-call button share one teardown,
 * guarded by activityFinished so it runs at most once.
 */
package com.draderen.wificalling;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.a.d;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The flags below are plain ints used as 0/1 booleans, and most are read and written on the main
 * thread by the poll, the P2P callbacks and the click listeners.
 */
public class vcalljoin extends d {

    /**
     * discovering, discoveryReady, peersListed, deviceChosen and connecting are the poll stages in
     * that order, and refresh clears them all; chosenIndex indexes groupOwners, not peerDevices;
     * wifiWarningShown limits the Wi-Fi warning to one toast per activity.
     */
    private int timerStarted = 0, discoveryReady = 0, discovering = 0, peersListed = 0, deviceChosen = 0,
            connecting = 0, chosenIndex = 0, wifiWarningShown = 0, activityFinished = 0, connectedFlag = 0,
            recordBufferSize, trackBufferSize, bytesRead;
    /**
     * Set once the worker threads have been started, so a repeated connected broadcast does not
     * call start() again on a Thread, which would throw IllegalThreadStateException.
     */
    private volatile int linkActive = 0;
    private String searchingText, noDevicesText, retryText, refreshText, selectDeviceTitle, connectingText,
            wifiDisabledText, disconnectedText, connectedName = "";
    private TextView statusText;
    private Button refreshButton;
    private ImageButton endCallButton;
    final Handler mainHandler = new Handler();
    /**
     * connectionState turns 1 only when a connect request succeeds, which arms the receiver and
     * the group removal in teardown; stopRequested ends the heartbeat loop, which does not check
     * interruption.
     */
    AtomicInteger connectionState = new AtomicInteger(0), stopRequested = new AtomicInteger(0);

    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel p2pChannel;
    private IntentFilter intentFilter;
    private WifiP2pConfig connectConfig;
    private WifiP2pDevice chosenDevice, currentPeer, loopPeer;
    /**
     * peerDevices holds every peer from the latest request, while groupOwners keeps only the group
     * owners, in the same order as the names shown in the dialog.
     */
    private List peerDevices = new ArrayList(), groupOwners = new ArrayList();
    private ArrayList<String> peerNames = new ArrayList<String>();
    /**
     * Volatile because the main thread writes it in the connection callback and the worker threads
     * read it, and may overwrite it, before they open their sockets.
     */
    private volatile String groupOwnerHost = "";

    private Thread timerThread, recordThread, playThread, heartbeatThread;
    private InetAddress serverAddress, heartbeatAddress;
    private DatagramSocket recordSocket = null, playSocket = null, heartbeatSendSocket = null,
            heartbeatRecvSocket = null;
    /**
     * 512 bytes of 16-bit mono PCM is 256 samples, so at 44100 Hz each full packet carries about
     * 5.8 ms of audio.
     */
    private volatile byte[] recordBuffer = new byte[512], playBuffer = new byte[512];
    private AudioRecord audioRecord = null;
    private AudioTrack audioTrack = null;

    /**
     * Posted through mainHandler by the timer thread, so pollPeers, which touches views and shows
     * dialogs, always runs on the main thread.
     */
    final Runnable pollTask = new Runnable() {
        public void run() {
            pollPeers();
        }
    };

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager
                        .EXTRA_NETWORK_INFO);
                // Only acts after this activity's own connect request succeeded, so P2P
                // connections made before the request are ignored.
                if (networkInfo.isConnected() && connectionState.get() == 1) {
                    p2pManager.requestConnectionInfo(p2pChannel, new WifiP2pManager.ConnectionInfoListener() {
                        @Override
                        public void onConnectionInfoAvailable(WifiP2pInfo info) {
                            InetAddress address = info.groupOwnerAddress;
                            groupOwnerHost = address.getHostAddress();
                            // Connection broadcasts can arrive more than once, and this guard
                            // keeps the UI switch and the thread starts to the first one.
                            if (linkActive == 0) {
                                statusText.setText(connectedName);
                                refreshButton.setEnabled(false);
                                refreshButton.setVisibility(View.INVISIBLE);
                                endCallButton.setEnabled(true);
                                endCallButton.setVisibility(View.VISIBLE);
                                // These threads were built in onCreate but not started, so audio
                                // only begins once the owner's address is in groupOwnerHost.
                                heartbeatThread.start();
                                recordThread.start();
                                playThread.start();
                                linkActive = 1;
                                connectedFlag = 1;
                            }
                        }
                    });
                } else if (connectionState.get() == 1 && linkActive == 1) {
                    Toast.makeText(getBaseContext(), disconnectedText, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * The P2P callbacks are asynchronous, so a stage that finishes during this call is usually
     * acted on by the next poll, five seconds later.
     */
    public void pollPeers() {
        if (voicecallhome.wifiManager.isWifiEnabled() == false && wifiWarningShown == 0) {
            Toast.makeText(getBaseContext(), wifiDisabledText, Toast.LENGTH_LONG).show();
            wifiWarningShown = 1;
        }
        // discovering is set on success and on failure, so discovery is requested only once until
        // refresh clears it.
        if (discovering == 0) {
            p2pManager.discoverPeers(p2pChannel, new WifiP2pManager.ActionListener() {
                public void onSuccess() {
                    statusText.setTextColor(Color.BLACK);
                    statusText.setText(searchingText);
                    discoveryReady = 1;
                    discovering = 1;
                }

                // discoveryReady stays 0 here, so peers are never requested, and the refresh
                // condition then allows a reset.
                public void onFailure(int reasonCode) {
                    statusText.setTextColor(Color.RED);
                    statusText.setText("error \n" + retryText);
                    discovering = 1;
                }
            });
        }
        // peersListed is set after the dialog is shown, so each discovery round opens the
        // selection dialog once.
        if (discoveryReady == 1 && peersListed == 0) {
            p2pManager.requestPeers(p2pChannel, new WifiP2pManager.PeerListListener() {
                @Override
                public void onPeersAvailable(WifiP2pDeviceList peers) {
                    peerNames.clear();
                    peerDevices.clear();
                    peerDevices.addAll(peers.getDeviceList());
                    groupOwners.clear();
                    // Only group owners are offered; if peers exist but none owns a group, the
                    // dialog opens with no items.
                    if (peerDevices.isEmpty() == false) {
                        for (int i = 0; i < peerDevices.size(); i++) {
                            currentPeer = (WifiP2pDevice) peerDevices.get(i);
                            if (currentPeer.isGroupOwner()) {
                                groupOwners.add(peerDevices.get(i));
                            }
                        }
                        for (int j = 0; j < groupOwners.size(); j++) {
                            loopPeer = (WifiP2pDevice) groupOwners.get(j);
                            peerNames.add(loopPeer.deviceName);
                        }
                    } else {
                        peerNames.add(noDevicesText);
                        statusText.setText(noDevicesText);
                    }
                    CharSequence[] items = peerNames.toArray(new
                            CharSequence[peerNames.size()]);
                    AlertDialog.Builder builder = new AlertDialog.Builder(vcalljoin.this);
                    builder.setTitle(selectDeviceTitle);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog rows match groupOwners index for index, so with peers A
                            // (owner) and B (not owner) the list is [A], and which = 0 selects A.
                            chosenIndex = which;
                            if (groupOwners.isEmpty() == false) {
                                deviceChosen = 1;
                            }
                            dialog.cancel();
                        }
                    });
                    builder.show();
                    peersListed = 1;
                }
            });
        }
        // connecting is set right after the request whatever its outcome, so a device is connected
        // to at most once until refresh clears the flag.
        if (connecting == 0 && deviceChosen == 1) {
            chosenDevice = (WifiP2pDevice) groupOwners.get(chosenIndex);
            connectedName = chosenDevice.deviceName;
            connectConfig = new WifiP2pConfig();
            connectConfig.deviceAddress = chosenDevice.deviceAddress;
            // Push-button WPS setup.
            connectConfig.wps.setup = WpsInfo.PBC;
            p2pManager.connect(p2pChannel, connectConfig, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    statusText.setText(connectingText);
                    // Arms the connection receiver and tells the teardown to cancel the connect
                    // and remove the group.
                    connectionState.set(1);
                }

                @Override
                public void onFailure(int reason) {
                    statusText.setTextColor(Color.RED);
                    statusText.setText("error \n" + retryText);
                    // Clearing the choice lets the refresh button start over.
                    deviceChosen = 0;
                }
            });
            connecting = 1;
        }
    }

    /**
     * Back is ignored once the call is connected (connectedFlag 1); then only the end-call button
     * or leaving the screen ends the call.
     */
    public void onBackPressed() {
        if (activityFinished == 0 && connectedFlag == 0) {
            // Set first so the heartbeat loop, which tests this flag rather than its interrupt
            // state, stops on its next pass.
            stopRequested.set(1);
            if (timerStarted == 1) {
                // Interrupting ends the record and play loops, which test their thread's interrupt
                // flag on each pass.
                timerThread.interrupt();
                timerStarted = 0;
            }
            if (heartbeatThread != null) {
                heartbeatThread.interrupt();
                heartbeatThread = null;
            }
            if (recordThread != null) {
                recordThread.interrupt();
                recordThread = null;
            }
            if (playThread != null) {
                playThread.interrupt();
                playThread = null;
            }
            // Paired with the registration in onResume.
            unregisterReceiver(stateReceiver);
            // Each audio object is stopped and released if its worker thread got far enough to
            // create it.
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
            }
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
            }
            // Closing the sockets also unblocks any receive() still waiting in a worker; close
            // errors are ignored so the rest of the teardown still runs.
            if (recordSocket != null) try {
                recordSocket.close();
            } catch (Exception e) {
            }
            if (playSocket != null) try {
                playSocket.close();
            } catch (Exception e) {
            }
            if (heartbeatSendSocket != null) try {
                heartbeatSendSocket.close();
            } catch (Exception e) {
            }
            if (heartbeatRecvSocket != null) try {
                heartbeatRecvSocket.close();
            } catch (Exception e) {
            }
            // Passing null listeners means the outcome of these stop, cancel and remove requests is
            // not reported.
            if (discovering == 1) p2pManager.stopPeerDiscovery(p2pChannel, null);
            if (connectionState.get() == 1) {
                p2pManager.cancelConnect(p2pChannel, null);
                p2pManager.removeGroup(p2pChannel, null);
            }
            activityFinished = 1;
            // activityFinished stops onPause, which runs as the activity finishes, from repeating
            // this teardown.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up the action bar with the call icon.
        g().a(true);
        g().a(R.drawable.vcallicon);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.activity_vcalljoin);
        // Volume keys then adjust the voice-call stream that the playback thread uses.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        searchingText = getString(R.string.searchfodev);
        noDevicesText = getString(R.string.nodevfou);
        retryText = getString(R.string.reappg);
        refreshText = getString(R.string.refresh);
        selectDeviceTitle = getString(R.string.seldev);
        connectingText = getString(R.string.connect);
        wifiDisabledText = getString(R.string.plzdntwifi);
        disconnectedText = getString(R.string.discntd);
        // Clears the call state so a fresh instance starts at the first poll stage.
        connectionState.set(0);
        stopRequested.set(0);
        connectedFlag = 0;
        statusText = findViewById(R.id.search);
        refreshButton = findViewById(R.id.refresh);
        endCallButton = findViewById(R.id.endcall);
        endCallButton.setEnabled(false);
        endCallButton.setVisibility(View.INVISIBLE);
        p2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        // Passing the main looper makes the P2P listeners run on the main thread, where they
        // update views directly.
        p2pChannel = p2pManager.initialize(this, Looper.getMainLooper(), null);
        // On a fresh instance these fields are null, so each worker is built here exactly once.
        if (recordThread == null) {
            recordThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // Capture uses the smallest buffer the device accepts for 44100 Hz mono
                        // 16-bit PCM.
                        recordBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat
                                .CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                                44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat
                                .ENCODING_PCM_16BIT, recordBufferSize);
                        audioRecord.startRecording();
                        try {
                            recordSocket = new DatagramSocket();
                            // Fall back to the default Wi-Fi Direct group owner address
                            if (groupOwnerHost.matches("0.0.0.0") || groupOwnerHost.matches(""))
                                groupOwnerHost = "192.168.49.1";
                            serverAddress = InetAddress.getByName(groupOwnerHost);
                            while (recordThread.isInterrupted() == false) {
                                // read returns the number of bytes captured, and only that many
                                // are sent, to the owner's port 8374.
                                bytesRead = audioRecord.read(recordBuffer, 0, recordBuffer.length);
                                DatagramPacket recordPacket = new DatagramPacket(recordBuffer,
                                        bytesRead, serverAddress, 8374);
                                recordSocket.send(recordPacket);
                            }
                        } catch (IOException e) {
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        if (playThread == null) {
            playThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        trackBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat
                                .CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 44100,
                                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                trackBufferSize, AudioTrack.MODE_STREAM);
                        audioTrack.play();
                        try {
                            // Binds local port 8473 for incoming audio; the 400 ms timeout makes
                            // receive() return so the loop rechecks the interrupt flag at least
                            // that often when no audio arrives.
                            playSocket = new DatagramSocket(8473);
                            playSocket.setSoTimeout(400);
                            while (playThread.isInterrupted() == false) {
                                try {
                                    DatagramPacket playPacket = new DatagramPacket(playBuffer,
                                            playBuffer.length);
                                    playSocket.receive(playPacket);
                                    // Writes only the bytes this packet carried, because the
                                    // buffer can hold leftovers from a longer earlier packet.
                                    audioTrack.write(playBuffer, 0, playPacket.getLength());
                                } catch (SocketTimeoutException ste) {
                                }
                            }
                        } catch (IOException e) {
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        if (heartbeatThread == null) {
            // Keeps pinging the group owner until the call is stopped
            heartbeatThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Sends from an ephemeral port to the owner's port 8614 and listens for
                        // replies on local port 9473.
                        heartbeatSendSocket = new DatagramSocket();
                        heartbeatRecvSocket = new DatagramSocket(9473);
                        heartbeatRecvSocket.setSoTimeout(500);
                        byte[] receiveBuffer = new byte[512];
                        if (groupOwnerHost.matches("0.0.0.0") || groupOwnerHost.matches(""))
                            groupOwnerHost = "192.168.49.1";
                        heartbeatAddress = InetAddress.getByName(groupOwnerHost);
                        // Each pass sends one fixed packet and then waits up to 500 ms for any
                        // reply, whose content is ignored, so with no replies it sends about two
                        // packets a second.
                        while (stopRequested.get() == 0) {
                            String sendString = "quillan";
                            DatagramPacket sendPacket = new DatagramPacket(sendString.getBytes(),
                                    sendString.length(), heartbeatAddress, 8614);
                            heartbeatSendSocket.send(sendPacket);
                            try {
                                DatagramPacket receivePacket = new DatagramPacket(receiveBuffer,
                                        receiveBuffer.length);
                                heartbeatRecvSocket.receive(receivePacket);
                            } catch (SocketTimeoutException timeoutException) {
                            }
                        }
                    } catch (IOException ioe) {
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Only connection changes are delivered to stateReceiver.
        intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
    }

    @Override
    protected void onDestroy() {
        // Stops the poll timer if no teardown has done so already.
        if (timerStarted == 1) {
            timerThread.interrupt();
            timerStarted = 0;
        }
        finish();
        super.onDestroy();
    }

    /**
     * Leaving the screen ends the call: the same teardown runs and the activity finishes, so a
     * paused call cannot be resumed.
     */
    @Override
    protected void onPause() {
        if (activityFinished == 0) {
            stopRequested.set(1);
            if (timerStarted == 1) {
                timerThread.interrupt();
                timerStarted = 0;
            }
            if (heartbeatThread != null) {
                heartbeatThread.interrupt();
                heartbeatThread = null;
            }
            if (recordThread != null) {
                recordThread.interrupt();
                recordThread = null;
            }
            if (playThread != null) {
                playThread.interrupt();
                playThread = null;
            }
            unregisterReceiver(stateReceiver);
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
            }
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
            }
            if (recordSocket != null) try {
                recordSocket.close();
            } catch (Exception e) {
            }
            if (playSocket != null) try {
                playSocket.close();
            } catch (Exception e) {
            }
            if (heartbeatSendSocket != null) try {
                heartbeatSendSocket.close();
            } catch (Exception e) {
            }
            if (heartbeatRecvSocket != null) try {
                heartbeatRecvSocket.close();
            } catch (Exception e) {
            }
            if (discovering == 1) p2pManager.stopPeerDiscovery(p2pChannel, null);
            if (connectionState.get() == 1) {
                p2pManager.cancelConnect(p2pChannel, null);
                p2pManager.removeGroup(p2pChannel, null);
            }
            activityFinished = 1;
            finish();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Registered on every resume, and unregistered only in the teardown.
        registerReceiver(stateReceiver, intentFilter);
        // timerStarted keeps a second resume from starting a second timer thread.
        if (timerStarted == 0) {
            timerThread = new Thread() {
                public void run() {
                    while (Thread.currentThread().isInterrupted() == false) {
                        try {
                            // The first poll therefore comes five seconds after resume, and
                            // discovery starts then.
                            Thread.sleep(5000);
                            mainHandler.post(pollTask);
                        } catch (InterruptedException e) {
                            // Catching InterruptedException clears the flag, so it is set again
                            // here or the while test would never see the interrupt.
                            Thread.currentThread().interrupt();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            timerThread.start();
            timerStarted = 1;
        }
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.abc_fade_in);
                refreshButton.startAnimation(fadeOut);
                fadeOut.setDuration(600);
                // Refresh resets the stages after a failed discovery, or after a list was shown and
                // no device was chosen or the connect failed. While a connect attempt is under way,
                // it has no effect.
                if ((peersListed == 1 || discoveryReady == 0) && deviceChosen == 0) {
                    statusText.setTextColor(Color.RED);
                    statusText.setText(refreshText);
                    discoveryReady = 0;
                    discovering = 0;
                    peersListed = 0;
                    deviceChosen = 0;
                    connecting = 0;
                }
            }
        });
        // Runs the same teardown as back, but without the connectedFlag check, so it works during
        // a connected call.
        endCallButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (activityFinished == 0) {
                    stopRequested.set(1);
                    if (timerStarted == 1) {
                        timerThread.interrupt();
                        timerStarted = 0;
                    }
                    if (heartbeatThread != null) {
                        heartbeatThread.interrupt();
                        heartbeatThread = null;
                    }
                    if (recordThread != null) {
                        recordThread.interrupt();
                        recordThread = null;
                    }
                    if (playThread != null) {
                        playThread.interrupt();
                        playThread = null;
                    }
                    unregisterReceiver(stateReceiver);
                    if (audioRecord != null) {
                        audioRecord.stop();
                        audioRecord.release();
                    }
                    if (audioTrack != null) {
                        audioTrack.stop();
                        audioTrack.release();
                    }
                    if (recordSocket != null) try {
                        recordSocket.close();
                    } catch (Exception e) {
                    }
                    if (playSocket != null) try {
                        playSocket.close();
                    } catch (Exception e) {
                    }
                    if (heartbeatSendSocket != null) try {
                        heartbeatSendSocket.close();
                    } catch (Exception e) {
                    }
                    if (heartbeatRecvSocket != null) try {
                        heartbeatRecvSocket.close();
                    } catch (Exception e) {
                    }
                    if (discovering == 1) p2pManager.stopPeerDiscovery(p2pChannel, null);
                    if (connectionState.get() == 1) {
                        p2pManager.cancelConnect(p2pChannel, null);
                        p2pManager.removeGroup(p2pChannel, null);
                    }
                    activityFinished = 1;
                    finish();
                }
            }
        });
        super.onResume();
    }
}
