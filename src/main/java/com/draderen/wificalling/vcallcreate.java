/*
 * Hosts a voice call over a Wi-Fi P2P group. It creates the group, waits for a peer to announce
 * itself on a control port, then sends 44.1 kHz mono 16-bit microphone audio to that peer while
 * playing audio that arrives on another port. onCreate builds the record, play and tick threads
 * without starting them, and onResume requests the group and peer discovery; the group success
 * callback starts all three threads. The tick thread posts updateCountdown about every 900 ms,
 * which ends the waiting phase by setting callState to 1 when a peer is found or the countdown
 * runs out. The back button, the end-call button and onPause share one shutdown sequence, guarded
 * by callEnded.
 */
package com.draderen.wificalling;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.a.d;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * callState drives the record thread: 0 keeps it waiting for a peer, 1 starts audio sending, and 2
 * means shutdown has begun.
 */
public class vcallcreate extends d {
    //threads:
    private Thread recordThread;
    private Thread playThread;
    private Thread tickThread;
    private ImageButton endCallButton;
    //text views:
    private TextView waitText;
    private TextView countdownText;
    //strings:
    private String creatingMsg;
    private String waitMsg;
    private String failMsg;
    private String reappMsg;
    private String noWifiMsg;
    private String connectedMsg;
    private String notConnectedMsg;
    private String peerName;
    //socket references:
    private DatagramSocket sendSocket=null;
    /**
     * Bound to port 8614; the first datagram from a usable address on this port identifies the
     * peer.
     */
    private DatagramSocket controlSocket=null;
    /**
     * Bound to port 8374; incoming call audio is read from here and written to the speaker track.
     */
    private DatagramSocket audioInSocket=null;
    /**
     * Unbound socket that sends microphone audio to the peer's port 8473.
     */
    private DatagramSocket audioOutSocket=null;
    //network variables:
    private InetAddress peerAddress;
    private DatagramPacket sendPacket;
    private DatagramPacket receivePacket;
    private int bytesRead;
    //audio send and receive buffers:
    private volatile byte[] recvBuffer=new byte[512];
    private volatile byte[] sendBuffer=new byte[512];
    //audio buffer and recording variables:
    private int recordBufferSize;
    private AudioRecord recorder=null;
    //audio buffer and playback variables:
    private int playBufferSize;
    private AudioTrack player=null;
    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel p2pChannel;
    //state flags:
    private int wifiWarned=0;
    /**
     * Set to 1 once updateCountdown has finished the waiting-phase UI, which stops further
     * countdown updates.
     */
    private int uiReady=0;
    private int tickStarted=0;
    private int discoveryStarted=0;
    /**
     * Set by whichever shutdown path runs first, so the other paths do not release resources a
     * second time.
     */
    private int callEnded=0;
    private int buttonVisible=0;
    private int peerFound=0;
    /**
     * Set when a peer connected before the countdown ended; from then on the back button no longer
     * ends the call.
     */
    private int peerReady=0;
    //atomic integers:
    AtomicInteger groupState=new AtomicInteger(0);
    AtomicInteger callState=new AtomicInteger(0);
    /**
     * Starts at 100 and drops by one per tick; the record thread sets it to 0 when a peer is
     * found, which ends the wait on the next tick.
     */
    AtomicInteger countdown=new AtomicInteger(0);
    //UI handler and runnables:
    final Handler uiHandler=new Handler();
    final Runnable tickRunnable=new Runnable() { public void run() {updateCountdown();}};

    /**
     * Runs on the UI thread. Trace without a peer: 100 decrements at about 900 ms each show 99
     * down to 0 over roughly 90 s, and the next tick sees 0 and shows the not-connected message.
     * With a peer, the record thread sets the count to 0 and the next tick shows the connected
     * message.
     */
    public void updateCountdown() {
        if (voicecallhome.wifiManager.isWifiEnabled()==false) {
            if (wifiWarned==0) {
                Toast.makeText(getBaseContext(), noWifiMsg, Toast.LENGTH_LONG).show();
                wifiWarned=1;
            }
        }
        // Setting callState to 1 here releases the record thread from its wait loop in both
        // outcomes; without a peer it then sends nothing.
        if ((countdown.get() <= 0)&&(uiReady==0)) {
            //countdown over or peer found:
            callState.set(1);
            countdownText.setText("");
            countdownText.setVisibility(View.INVISIBLE);
            // peerName is set only when a peer was found while time remained.
            if (peerName==null) {
                waitText.setText(notConnectedMsg);
            } else {
                endCallButton.setEnabled(true);
                endCallButton.setVisibility(View.VISIBLE);
                waitText.setText(connectedMsg + " " + peerName);
                buttonVisible=1;
                peerReady=1;
            }
            uiReady=1;
        } else {
            if (uiReady==0) {
                countdown.decrementAndGet();
                countdownText.setText(String.valueOf(countdown.get()));
            }
        }
    }

    /**
     * Ends the call only while no peer is connected; once peerReady is 1, back does nothing, not
     * even the default handling, and the end-call button is the way out.
     */
    @Override
    public void onBackPressed() {
        if ((callEnded==0)&&(peerReady==0)) {
            // Set first so the record thread's wait loop exits instead of starting to send audio.
            callState.set(2);
            if (recordThread!=null) {
                recordThread.interrupt();
                recordThread=null;
            }
            if (playThread!=null) {
                playThread.interrupt();
                playThread=null;
            }
            if (tickStarted==1) {
                tickThread.interrupt();
                tickStarted=0;
            }
            // Closing the sockets unblocks any pending receive or send, which is what ends threads
            // that are not sleeping on a timeout.
            if (sendSocket!=null) {
                try {
                    sendSocket.close();
                } catch (Exception E) {}
            }
            if (controlSocket!=null) {
                try {
                    controlSocket.close();
                } catch (Exception E) {}
            }
            // The recorder and player are created by the threads; they remain null if the threads
            // never started.
            if (recorder!=null) {
                recorder.stop();
                recorder.release();
            }
            if (player!=null) {
                player.stop();
                player.release();
            }
            if (audioInSocket!=null) {
                try {
                    audioInSocket.close();
                } catch (Exception e) {}
            }
            if (audioOutSocket!=null) {
                try {
                    audioOutSocket.close();
                } catch (Exception E) {}
            }
            if (discoveryStarted==1) {p2pManager.stopPeerDiscovery(p2pChannel, null);}
            if (groupState.get()==1) {
                p2pManager.removeGroup(p2pChannel, null);
            }
            callEnded=1;
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Load and display action bar icon on top left:
        g().a(true);
        g().a(R.drawable.vcallicon);

        //set the screen orientation mode (no sensor):
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        //set the layout for this activity:
        setContentView(R.layout.activity_vcallcreate);

        //set the flag that sets correct volume control mapping:
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        //get reference to waitText TextView:
        waitText=findViewById(R.id.waittxt);

        //get reference to countdownText TextView:
        countdownText=findViewById(R.id.countdown);

        //get reference to our force call end button:
        endCallButton=findViewById(R.id.endcall);
        // Hidden until a peer has connected, so before that the only way to cancel is the back
        // button.
        endCallButton.setEnabled(false);
        endCallButton.setVisibility(View.INVISIBLE);

        //initialize atomic integers:
        groupState.set(0);
        callState.set(0);
        // 100 ticks of about 900 ms give a peer roughly 90 s to connect.
        countdown.set(100);
        peerReady=0;

        //get status strings:
        creatingMsg=getString(R.string.creatinggrp);
        waitMsg=getString(R.string.waitforcon);
        failMsg=getString(R.string.failcregrp);
        reappMsg=getString(R.string.reappg);
        noWifiMsg=getString(R.string.plzdntwifi);
        connectedMsg=getString(R.string.connected);
        notConnectedMsg=getString(R.string.ntconnected);

        //set initial waitText status:
        waitText.setText(creatingMsg);

        if (recordThread==null) {
            //create recordThread:
            recordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Uses the platform minimum buffer for this format; the loop below reads
                        // 512-byte chunks from it.
                        recordBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
                        recorder.startRecording();
                        byte[] sendData = new byte[512];
                        // Sends the reply to the peer from an unbound, system-chosen port.
                        sendSocket = new DatagramSocket();
                        controlSocket = new DatagramSocket(8614);
                        // A 400 ms timeout makes the loop check callState at least that often
                        // instead of blocking forever.
                        controlSocket.setSoTimeout(400);
                        //wait for  a peer:
                        while (callState.get() == 0) {
                            try {
                                byte[] buf = new byte[1024];
                                DatagramPacket controlPacket = new DatagramPacket(buf, buf.length);
                                controlSocket.receive(controlPacket);
                                String sAddress = controlPacket.getAddress().getHostAddress();
                                // Accepts only the first packet from a usable address; once
                                // peerFound is 1, later control packets are received and ignored.
                                if ((sAddress.matches("") == false) && (sAddress.matches("0.0.0.0") == false)&&(peerFound==0)) {
                                    peerAddress = InetAddress.getByName(sAddress);
                                    // Replies with the 512-byte sendData buffer to the peer's port
                                    // 9473.
                                    DatagramPacket pct = new DatagramPacket(sendData, sendData.length, peerAddress, 9473);
                                    sendSocket.send(pct);
                                    // If the countdown has already expired, the peer is still used
                                    // for audio, but no name is recorded and the UI reports not
                                    // connected.
                                    if (countdown.get()>0) {
                                        peerName = controlPacket.getAddress().getHostName();
                                    }
                                    peerFound=1;
                                    // Zeroing the countdown makes the next tick finish the UI and
                                    // set callState to 1, which ends this loop.
                                    countdown.set(0);
                                }
                            } catch (SocketTimeoutException e) {
                            }
                        }
                        // A callState of 2 means shutdown happened during the wait, so no audio
                        // socket is opened.
                        if (callState.get()==1) {
                            try {
                                audioOutSocket = new DatagramSocket();
                                if (peerFound==1) {
                                    // The loop ends on interrupt, or when a closed socket makes
                                    // send throw an IOException; a negative read result makes the
                                    // packet constructor throw, and the outer handler catches it.
                                    while (recordThread.isInterrupted() == false) {
                                        bytesRead = recorder.read(sendBuffer, 0, 512);
                                        // Sends exactly the number of bytes read.
                                        sendPacket = new DatagramPacket(sendBuffer, bytesRead, peerAddress, 8473);
                                        audioOutSocket.send(sendPacket);
                                    }
                                }
                            } catch (IOException e) {}
                        }
                    } catch (Exception E) {
                        E.printStackTrace();
                    }
                }
            });
        }
        if (playThread==null) {
            //create playThread:
            playThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        playBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, playBufferSize, AudioTrack.MODE_STREAM);
                        player.play();
                        // The play thread runs independently of the wait phase and plays any
                        // datagram that reaches this port.
                        audioInSocket = new DatagramSocket(8374);
                        audioInSocket.setSoTimeout(400);
                        // The 400 ms timeout lets the loop notice an interrupt; closing the socket
                        // instead throws a SocketException, which ends the thread through the
                        // outer handler.
                        while (playThread.isInterrupted() == false) {
                            try {
                                // Reuses one shared buffer; each write uses only the length of the
                                // datagram just received.
                                receivePacket = new DatagramPacket(recvBuffer, recvBuffer.length);
                                audioInSocket.receive(receivePacket);
                                player.write(recvBuffer, 0, receivePacket.getLength());
                            } catch (SocketTimeoutException e) {
                            }
                        }
                    } catch (Exception E) {
                        E.printStackTrace();
                    }
                }
            });
        }
        // tickStarted is 0 in a fresh instance, so this thread is always built here.
        if (tickStarted==0) {
            //create tick thread to update countdownText:
            tickThread = new Thread() {
                //background tick thread:
                @Override
                public void run() {
                    while (Thread.currentThread().isInterrupted() == false) {
                        try {
                            //sleep 900 ms
                            Thread.sleep(900);
                            //trigger ui handler to update countdownText
                            uiHandler.post(tickRunnable);
                        } catch (InterruptedException e) {
                            // Sets the interrupt flag again, because catching InterruptedException
                            // clears it and the loop test depends on it.
                            Thread.currentThread().interrupt();
                        } catch (Exception E) {
                            E.printStackTrace();
                        }
                    }
                }
            };
        }

        //get Wifi p2p service:
        p2pManager=(WifiP2pManager)getSystemService(Context.WIFI_P2P_SERVICE);
        // Callbacks for this channel run on the main looper, so they may update views directly.
        p2pChannel=p2pManager.initialize(this, Looper.getMainLooper(), null);
    }

    @Override
    protected void onDestroy() {
        finish();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Skipped if the back or end-call button already shut the call down; either way the
        // activity finishes, so it is never resumed with threads that were already started.
        if (callEnded==0) {
            callState.set(2);
            if (recordThread!=null) {
                recordThread.interrupt();
                recordThread=null;
            }
            if (playThread!=null) {
                playThread.interrupt();
                playThread=null;
            }
            if (tickStarted==1) {
                tickThread.interrupt();
                tickStarted=0;
            }
            if (sendSocket!=null) {
                try {
                    sendSocket.close();
                } catch (Exception E) {}
            }
            if (controlSocket!=null) {
                try {
                    controlSocket.close();
                } catch (Exception E) {}
            }
            if (recorder!=null) {
                recorder.stop();
                recorder.release();
            }
            if (player!=null) {
                player.stop();
                player.release();
            }
            if (audioInSocket!=null) {
                try {
                    audioInSocket.close();
                } catch (Exception e) {}
            }
            if (audioOutSocket!=null) {
                try {
                    audioOutSocket.close();
                } catch (Exception E) {}
            }
            if (discoveryStarted==1) {p2pManager.stopPeerDiscovery(p2pChannel, null);}
            if (groupState.get()==1) {
                p2pManager.removeGroup(p2pChannel, null);
            }
            callEnded=1;
            finish();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        //create wifi p2p group:
        p2pManager.createGroup(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                //paused before the group came up: its threads are gone, so the group is removed
                if (recordThread==null) {p2pManager.removeGroup(p2pChannel, null); return;}
                waitText.setText(waitMsg);
                groupState.set(1);
                recordThread.start();
                playThread.start();
                tickThread.start();
                // Tells the shutdown paths that the tick thread is running and needs interrupting.
                tickStarted=1;
            }
            @Override
            public void onFailure(int reason) {
                //display start server error with UI Text
                waitText.setTextColor(Color.RED);
                // On failure no thread starts, the countdown line shows the retry message, and the
                // countdown never runs.
                waitText.setText(failMsg);
                countdownText.setText(reappMsg);
            }
        });
        //start peer discovery:
        p2pManager.discoverPeers(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                discoveryStarted=1;
            }
            @Override
            public void onFailure(int reason) {
            }
        });

        //create a listener on our force call end button. Press to end call prematurely:
        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callEnded==0) {
                    callState.set(2);
                    if (recordThread!=null) {
                        recordThread.interrupt();
                        recordThread=null;
                    }
                    if (playThread!=null) {
                        playThread.interrupt();
                        playThread=null;
                    }
                    if (tickStarted==1) {
                        tickThread.interrupt();
                        tickStarted=0;
                    }
                    if (sendSocket!=null) {
                        try {
                            sendSocket.close();
                        } catch (Exception E) {}
                    }
                    if (controlSocket!=null) {
                        try {
                            controlSocket.close();
                        } catch (Exception E) {}
                    }
                    if (recorder!=null) {
                        recorder.stop();
                        recorder.release();
                    }
                    if (player!=null) {
                        player.stop();
                        player.release();
                    }
                    if (audioInSocket!=null) {
                        try {
                            audioInSocket.close();
                        } catch (Exception e) {}
                    }
                    if (audioOutSocket!=null) {
                        try {
                            audioOutSocket.close();
                        } catch (Exception E) {}
                    }
                    if (discoveryStarted==1) {p2pManager.stopPeerDiscovery(p2pChannel, null);}
                    if (groupState.get()==1) {
                        p2pManager.removeGroup(p2pChannel, null);
                    }
                    callEnded=1;
                    finish();
                }
            }
        });

        //wrap it up:
        super.onResume();
    }
}
