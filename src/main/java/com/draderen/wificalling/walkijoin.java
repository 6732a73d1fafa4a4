/*
 * Joins a Wi-Fi Direct group as a client and runs push-to-talk audio with the group owner. From
 * onResume a poll thread posts runDiscoveryStep to the main thread every 5 s. That method steps
 * through peer discovery, a picker listing the group owners, and a push-button connect, with int
 * flags recording progress. Once the connection broadcast reports a link after a successful
 * connect request, the group owner's address is read, the talk button is shown, and two threads
 * start. The audio thread either sends microphone buffers over UDP while the button is held or
 * plays received packets. The ping thread repeats a UDP message until any reply arrives. onPause
 * stops the threads, restores the volume, releases audio and sockets, leaves the group and
 * finishes the screen.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.a.d;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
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

public class walkijoin extends d {


    private Button talkButton;
    private Button refreshButton;
    private TextView statusText;
    private TextView noteText;
    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel p2pChannel;
    private BroadcastReceiver p2pReceiver;
    private IntentFilter intentFilter;
    /**
     * Progress flags for runDiscoveryStep, each 0 or 1; the Refresh button resets all five
     * together so the next poll starts discovery again.
     */
    private int discoverSucceeded = 0;
    private int discoverRequested = 0;
    private int peerListRequested = 0;
    private int deviceSelected = 0;
    private int connectRequested = 0;
    private String searchingText;
    private String noDevicesText;
    private String retryText;
    private String refreshText;
    private String selectDeviceTitle;
    /**
     * Position tapped in the picker; it indexes groupOwners because the picker items are built
     * from groupOwnerNames in the same order.
     */
    private int selectedIndex = 0;
    private String connectText;
    private String wifiWarningText;
    private String disconnectedText;

    private WifiP2pDevice peerDevice;
    private WifiP2pDevice groupOwnerDevice;
    private WifiP2pDevice selectedDevice;
    /**
     * peerDevices holds every peer from the last peer list; groupOwners is its subset that are
     * group owners, the only devices offered for connection.
     */
    private List peerDevices = new ArrayList();
    private List groupOwners = new ArrayList();
    private WifiP2pConfig connectConfig;
    private ArrayList<String> groupOwnerNames = new ArrayList<String>();

    /**
     * Volatile because the main thread writes it in the connection info callback and the ping and
     * audio threads read it; it is empty until then.
     */
    private volatile String serverHostText = "";
    private InetAddress serverHost;

    private DatagramSocket sendSocket = null;
    private DatagramSocket recvSocket = null;
    private int recordBufferSize;
    private int trackBufferSize;
    /**
     * 1024 bytes is 512 16-bit mono samples, about 11.6 ms of audio at 44100 Hz (512 / 44100); the
     * one buffer serves both sending and receiving because the audio loop does only one per pass.
     */
    private volatile byte[] audioBuffer = new byte[1024];
    private int bytesRead;
    private Thread audioThread;
    /**
     * Limits the Wi-Fi warning toast to once per screen instance.
     */
    private int wifiWarningShown = 0;
    private InetAddress audioAddress;
    private AlphaAnimation fadeAnimation;
    /**
     * Alpha of the talk button at rest and while held.
     */
    private float normalAlpha = 1.0F;
    private float pressedAlpha = 0.4F;

    private AudioRecord recorder = null;
    private AudioTrack player = null;

    /**
     * Counts poll steps; the note is hidden from the eighth call on (the counter reaches 7 after
     * seven calls), about 40 s after polling starts.
     */
    private int hideNoteCounter = 0;
    private AudioManager audioManager = null;
    /**
     * Stream volume from before onCreate raised it to the maximum, restored in onPause.
     */
    private int savedVolume = 0;
    private int maxVolume = 0;
    private DatagramSocket pingSendSocket = null;
    private DatagramSocket pingRecvSocket = null;
    private InetAddress pingAddress;
    private Thread pingThread;
    /**
     * Ensures the ping and audio threads are started only once, because a Java Thread cannot be
     * started twice.
     */
    private int audioStarted = 0;


    /**
     * Shared across threads: talking is written by the touch listener and read by the audio loop,
     * connected gates the broadcast receiver, and stopPing ends the ping loop.
     */
    AtomicInteger talking = new AtomicInteger(0);
    AtomicInteger connected = new AtomicInteger(0);
    AtomicInteger stopPing = new AtomicInteger(0);

    private Thread pollThread;
    private  int pollStarted = 0;

    /**
     * Each stage depends on a flag that is set only inside an asynchronous callback. Those
     * callbacks run on the main looper, the same thread as this method, so a stage moves forward
     * no earlier than the next poll, 5 s later.
     */
    public void runDiscoveryStep(){

        // Reads the static manager that walkihome sets up.
        if(!walkihome.wifiManager.isWifiEnabled() && (wifiWarningShown == 0)){
            Toast.makeText(getBaseContext(), wifiWarningText, Toast.LENGTH_LONG).show();
            wifiWarningShown = 1;
        }

            // discoverRequested is set only in the callbacks, so each poll that runs before a
            // reply arrives issues another discoverPeers call.
            if (discoverRequested == 0) {
                p2pManager.discoverPeers(p2pChannel, new WifiP2pManager.ActionListener() {

                    @Override
                    public void onSuccess() {


                        statusText.setTextColor(Color.BLACK);
                        statusText.setText(searchingText);
                        discoverSucceeded = 1;
                        discoverRequested = 1;
                    }

                    @Override
                    public void onFailure(int reasonCode) {

                        // On failure discoverSucceeded stays 0, so the later stages never run, and
                        // Refresh is allowed because its condition accepts discoverSucceeded == 0.
                        statusText.setTextColor(Color.RED);
                        statusText.setText("error" + " \n" + retryText);
                        discoverRequested = 1;
                    }
                });
            }
            if ((discoverSucceeded == 1) && (peerListRequested == 0)) {

                p2pManager.requestPeers(p2pChannel, new WifiP2pManager.PeerListListener() {


                    @Override
                    public void onPeersAvailable(WifiP2pDeviceList peers) {

                        // All three lists are rebuilt from scratch on each peer list so that
                        // picker positions match groupOwners.
                        groupOwnerNames.clear();
                        peerDevices.clear();
                        peerDevices.addAll(peers.getDeviceList());
                        groupOwners.clear();
                        if (!peerDevices.isEmpty()) {
                            for (int i = 0; i < peerDevices.size(); i++) {
                                peerDevice = (WifiP2pDevice) peerDevices.get(i);
                                if (peerDevice.isGroupOwner()) {
                                    groupOwners.add(peerDevices.get(i));
                                }
                            }
                            for (int j = 0; j < groupOwners.size(); j++) {
                                groupOwnerDevice = (WifiP2pDevice) groupOwners.get(j);
                                groupOwnerNames.add(groupOwnerDevice.deviceName);
                            }
                        } else {
                            // With no peers, the picker's single item is this text and groupOwners
                            // stays empty.
                            groupOwnerNames.add(noDevicesText);
                            statusText.setText(noDevicesText);
                        }
                        final CharSequence[] items = groupOwnerNames.toArray(new CharSequence[groupOwnerNames.size()]);
                        AlertDialog.Builder builder = new AlertDialog.Builder(walkijoin.this);
                        builder.setTitle(selectDeviceTitle);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                selectedIndex = item;
                                // With groupOwners empty, tapping the no-devices item leaves
                                // deviceSelected at 0, so no connect is attempted.
                                if (!groupOwners.isEmpty())
                                    deviceSelected = 1;
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        // Set after the picker is shown, so the picker appears only once per
                        // discovery cycle until Refresh resets it.
                        peerListRequested = 1;
                    }
                });
            }
            // connectRequested is set right after the request, not in a callback, so a failed
            // connect is not retried automatically; its failure clears deviceSelected for Refresh.
            if ((connectRequested == 0) && (deviceSelected == 1)) {
                selectedDevice = (WifiP2pDevice) groupOwners.get(selectedIndex);
                connectConfig = new WifiP2pConfig();
                connectConfig.deviceAddress = selectedDevice.deviceAddress;
                // WPS push-button setup, so no PIN is exchanged.
                connectConfig.wps.setup = WpsInfo.PBC;
                p2pManager.connect(p2pChannel, connectConfig, new WifiP2pManager.ActionListener() {

                    @Override
                    public void onSuccess() {
                        statusText.setText(connectText);
                        // Success here only means the request was accepted; the actual link is
                        // reported later by the connection broadcast, which this flag lets
                        // through.
                        connected.set(1);
                    }

                    @Override
                    public void onFailure(int reason) {
                        statusText.setTextColor(Color.RED);
                        statusText.setText("error" + " \n" + retryText);
                        deviceSelected = 0;
                    }
                });
                connectRequested = 1;

            }

        // Keeps the note visible for the first seven polls, then hides it on every later call.
        if (hideNoteCounter > 6) {
            noteText.setVisibility(View.INVISIBLE);
        } else {
            hideNoteCounter++;
        }
    }


        /**
         * Posted to the main-thread handler by pollThread so that view updates in
         * runDiscoveryStep run on the UI thread.
         */
        final Runnable pollTask = new Runnable() {
            public void run() {
                runDiscoveryStep();
            }
        }; // End of runnable block

        /**
         * Created during construction on the main thread, so it is bound to the main looper and
         * pollTask runs where views may be updated.
         */
        final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        g().a(true);
        g().a(R.drawable.walkiicon);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        setContentView(R.layout.activity_walkijoin);

        // Volume keys adjust the music stream, which the audio player uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        searchingText = getString(R.string.searchfodev);
        noDevicesText = getString(R.string.nodevfou);
        retryText = getString(R.string.reappg);
        refreshText = getString(R.string.refresh);
        selectDeviceTitle = getString(R.string.seldev);
        connectText = getString(R.string.connect);
        wifiWarningText = getString(R.string.plzdntwifi);
        disconnectedText = getString(R.string.discntd);

        connected.set(0);
        talking.set(0);
        stopPing.set(0);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Saves the current volume and raises the music stream to its maximum, showing the system
        // volume UI.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);

        statusText = findViewById(R.id.search);
        noteText = findViewById(R.id.note);
        talkButton = findViewById(R.id.hldtalk);
        // The talk button stays disabled until the connection info callback enables it.
        talkButton.setEnabled(false);
        refreshButton = findViewById(R.id.refresh);
        p2pManager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
        // Using the main looper delivers the manager's callbacks on the main thread, alongside
        // runDiscoveryStep.
        p2pChannel = p2pManager.initialize(this, Looper.getMainLooper(), null);

        // Created here but started only from the connection info callback, after serverHostText
        // has been set.
        if (audioThread == null) {
            audioThread = new Thread(new Runnable() {

                public void run() {

                    try {

                        // Both directions use 44100 Hz mono 16-bit PCM with the smallest buffer
                        // the platform allows.
                        recordBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 44100, AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
                        recorder.startRecording();

                        trackBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        player = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, trackBufferSize, AudioTrack.MODE_STREAM);
                        player.play();

                        try {
                            sendSocket = new DatagramSocket();
                            // Receives on 8473 but sends to 8374; the 400 ms timeout makes receive
                            // return regularly so the loop can check for a press or an interrupt.
                            recvSocket = new DatagramSocket(8473);
                            recvSocket.setSoTimeout(400);

                            // Falls back to a fixed address when no usable group owner address was
                            // stored.
                            if (serverHostText.matches("0.0.0.0") || serverHostText.matches("")) {
                                serverHostText = "192.168.49.1";
                                audioAddress = InetAddress.getByName(serverHostText);
                        }
                            else {
                                audioAddress = InetAddress.getByName(serverHostText);
                    }


                            // Half-duplex: each pass sends one recorded buffer while the button is
                            // held, or otherwise waits up to 400 ms for one incoming packet.
                            while (!audioThread.isInterrupted()) {

                                if (talking.get() == 1) {
                                    // The number of bytes read becomes the packet length, so a
                                    // short read sends a shorter packet.
                                    bytesRead = recorder.read(audioBuffer, 0, audioBuffer.length);
                                    DatagramPacket packet = new DatagramPacket(audioBuffer, bytesRead, audioAddress, 8374);
                                    sendSocket.send(packet);
                                }

                                else {

                                try {
                                    DatagramPacket packet = new DatagramPacket(audioBuffer, audioBuffer.length);
                                    recvSocket.receive(packet);
                                    // Writes only the received length, not the whole buffer.
                                    player.write(audioBuffer, 0, packet.getLength());
                                }

                                catch (SocketTimeoutException e){

                                }



                                    }

                            }

                        }
                        catch (IOException e) {

                        }


                    }


                    catch (Exception e){

                        // Errors from audio setup, the address lookup, or anything else not
                        // handled inside end the thread after being printed.
                        e.printStackTrace();

                    }


                }
            });
        }

        if (pingThread == null) {
            pingThread = new Thread(new Runnable() {

                public void run() {

                    try {



                        // Sends to port 8614 and listens on 9473 with a 500 ms timeout.
                        pingSendSocket = new DatagramSocket();
                        pingRecvSocket = new DatagramSocket(9473);
                        pingRecvSocket.setSoTimeout(500);
                        byte data[] = new byte[1024];

                        if (serverHostText.matches("0.0.0.0") || serverHostText.matches("")) {
                            serverHostText = "192.168.49.1";
                            pingAddress = InetAddress.getByName(serverHostText);
                        }
                        else {
                            pingAddress = InetAddress.getByName(serverHostText);
                        }


                        // Sends one message per pass, so with no reply it repeats about twice a
                        // second; any packet received on 9473, whatever its content, ends the
                        // loop.
                        while (stopPing.get() == 0) {

                            String pingMessage = "kelmora";
                            DatagramPacket pingPacket = new DatagramPacket(pingMessage.getBytes(), pingMessage.length(), pingAddress, 8614);
                            pingSendSocket.send(pingPacket);

                            try {
                                DatagramPacket responsePacket = new DatagramPacket(data, data.length);
                                pingRecvSocket.receive(responsePacket);
                                stopPing.set(1);
                            }

                            catch (SocketTimeoutException ignore){}

                        }

                        }

                    catch (Exception e){

                        e.printStackTrace();

                    }




                }
            });
        }

        // Registered in onResume and unregistered in onPause; only connection-change broadcasts
        // pass the filter.
        p2pReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                    // Connection events are ignored until this screen's own connect request has
                    // succeeded.
                    if ((networkInfo.isConnected()) && (connected.get() == 1)) {
                        p2pManager.requestConnectionInfo(p2pChannel, new WifiP2pManager.ConnectionInfoListener() {

                            @Override
                            public void onConnectionInfoAvailable(WifiP2pInfo info) {
                                InetAddress groupAddress = info.groupOwnerAddress;
                                // Written before the threads are started, so both see this address
                                // when they read it at startup.
                                serverHostText = groupAddress.getHostAddress();
                                // Later connection events update serverHostText but start nothing
                                // new; the running threads keep the address they read at startup.
                                if (audioStarted == 0) {
                                    statusText.setText("");
                                    statusText.setVisibility(View.INVISIBLE);
                                    talkButton.setEnabled(true);
                                    talkButton.setVisibility(View.VISIBLE);
                                    refreshButton.setEnabled(false);
                                    refreshButton.setVisibility(View.INVISIBLE);
                                    noteText.setVisibility(View.VISIBLE);
                                    pingThread.start();
                                    audioThread.start();
                                    audioStarted = 1;
                                }
                            }
                        });
                    }

                    else if((connected.get() == 1) && (audioStarted == 1)){
                        Toast.makeText(getBaseContext(), disconnectedText, Toast.LENGTH_LONG).show();
                    }
                }

            }
        };



        intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
    }


    @Override
    protected void onDestroy()
    {
        // Stops the poll thread if onPause has not already done so.
        if (pollStarted == 1) {
            pollThread.interrupt();
            pollStarted = 0;
        }

        finish();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Signals the ping loop to exit before its thread is interrupted.
        stopPing.set(1);

        if (pollStarted == 1) {
            pollThread.interrupt();
            pollStarted = 0;
        }

        if(pingThread != null){

            pingThread.interrupt();
            pingThread = null;
        }

        if(audioThread != null){
            audioThread.interrupt();
            audioThread = null;
        }

        // Pairs with the registerReceiver call in onResume.
        unregisterReceiver(p2pReceiver);

        // Restores the volume saved in onCreate.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        if (audioManager != null) {
            audioManager = null;
        }

        // Recorder and player are created by the audio thread, so they are null if that thread
        // never ran.
        if((recorder != null) && (player != null)) {
            recorder.stop();
            player.stop();
            recorder.release();
            player.release();
        }

        // Closing a socket makes a receive blocked on it throw, which lets the ping and audio
        // threads leave their loops.
        if (sendSocket != null){
            try{
             sendSocket.close();
        } catch (Exception ignore){}
                }

        if (recvSocket != null) {
            try {
                recvSocket.close();
            } catch (Exception ignore) {}

        }

        if (pingSendSocket != null){
        try{
            pingSendSocket.close();
    } catch (Exception ignore){}
        }

        if (pingRecvSocket != null) {
            try {
                pingRecvSocket.close();
            } catch (Exception ignore) {}

        }



        // stopPeerDiscovery requires API 16 (Jelly Bean) or later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (discoverRequested == 1)
                p2pManager.stopPeerDiscovery(p2pChannel, null);
        }

        // cancelConnect only stops a negotiation; removeGroup leaves a group that has formed.
        if(connected.get() == 1) {
            p2pManager.cancelConnect(p2pChannel, null);
            p2pManager.removeGroup(p2pChannel, null);
        }

        // Leaving this screen ends it, so a later visit goes through onCreate again and rebuilds
        // the threads cleared above.
        finish();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        registerReceiver(p2pReceiver, intentFilter);
        // Loops until interrupted: it sleeps 5 s, then posts pollTask to the main thread.
        if (pollStarted == 0) {
            pollThread = new Thread() {
                public void run() {
                    for (; ; ) {
                        if (Thread.currentThread().isInterrupted())
                            break;
                        try {
                            Thread.sleep(5000);
                            handler.post(pollTask);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag that InterruptedException clears, so the
                            // check at the top of the loop ends the thread.
                            Thread.currentThread().interrupt();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            };
            pollThread.start();
            pollStarted = 1;
        }

        // Returning true consumes the gesture from ACTION_DOWN, so the UP or CANCEL event that
        // stops talking is delivered to this listener.
        talkButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The press state maps directly to talking: down starts transmitting, and up or a
                // cancelled gesture stops.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        talking.set(1);
                        // Equal start and end alpha with fill-after holds the button at a fixed
                        // transparency until the next animation.
                        fadeAnimation = new AlphaAnimation(pressedAlpha, pressedAlpha);
                        fadeAnimation.setFillAfter(true);
                        talkButton.startAnimation(fadeAnimation);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        talking.set(0);
                        fadeAnimation = new AlphaAnimation(normalAlpha, normalAlpha);
                        fadeAnimation.setFillAfter(true);
                        talkButton.startAnimation(fadeAnimation);
                        break;

                    default:
                        break;
                }


                return true;
            }

        });

        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                Animation aniFade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
                refreshButton.startAnimation(aniFade);
                aniFade.setDuration(600);

                // Reset is allowed after a failed discovery, or after the picker was shown and
                // nothing usable was chosen or the connect failed, so an ongoing connection is
                // never restarted.
                if (((peerListRequested == 1) || (discoverSucceeded == 0)) && (deviceSelected == 0)) {

                    // Clearing all five flags makes the next poll begin again with discoverPeers.
                    statusText.setTextColor(Color.RED);
                    statusText.setText(refreshText);
                    discoverSucceeded = 0;
                    discoverRequested = 0;
                    peerListRequested = 0;
                    deviceSelected = 0;
                    connectRequested = 0;

                }

            }
        });

        super.onResume();
    }

}
