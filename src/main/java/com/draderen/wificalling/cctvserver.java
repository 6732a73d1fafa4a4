/*
 * Receives camera frames over UDP on four fixed ports and shows each stream in its own image view,
 * after making this device the owner of a Wi-Fi P2P group that cameras can join. onCreate builds
 * four receiver threads and a tick thread without starting them, and opens a P2P channel. onResume
 * asks for the group, and only its success callback starts the threads, so they must already exist
 * by then. While running, the tick thread posts pollPeers to the UI handler about every 900 ms;
 * onPause tears everything down and finishes the activity.
 */
package com.draderen.wificalling;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.a.d;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each of the four screens has a parallel set of members (view, frame, packet, thread, socket)
 * that one receiver thread fills and the UI thread reads.
 */
public class cctvserver extends d {
    //camera screens:
    private ImageView screenViewA;
    private ImageView screenViewB;
    private ImageView screenViewC;
    private ImageView screenViewD;
    //status text view:
    private TextView statusText;
    //camera frames:
    private Bitmap frameA;
    private Bitmap frameB;
    private Bitmap frameC;
    private Bitmap frameD;
    //datagram packets:
    private DatagramPacket packetA;
    private DatagramPacket packetB;
    private DatagramPacket packetC;
    private DatagramPacket packetD;
    //threads:
    private Thread streamThreadA;
    private Thread streamThreadB;
    private Thread streamThreadC;
    private Thread streamThreadD;
    /**
     * Built in onCreate but started only by the group success callback; onPause interrupts it only
     * when groupActive shows it was started.
     */
    private Thread tickThread;
    private WifiP2pManager p2pManager;
    /**
     * Channel from the P2P manager, used for every discovery and group call in this activity.
     */
    private WifiP2pManager.Channel p2pChannel;
    //activity state flags:
    private int discoveryStarted=0;
    /**
     * Stays 1 after the first warning, so the Wi-Fi-off toast appears at most once per activity
     * instance.
     */
    private int wifiWarned=0;
    private int statusCode=0;
    private int groupActive=0;
    /**
     * Counts ticks before discovery is requested; it stops growing once discoveryRequested is 1.
     */
    private int tickCount=0;
    /**
     * Set as soon as discovery is asked for, whether or not the request succeeds, so discovery is
     * requested at most once.
     */
    private int discoveryRequested=0;
    //strings:
    private String failMsg;
    private String reappMsg;
    private String waitMsg;
    private String creatingMsg;
    private String noWifiMsg;
    //atomics:
    AtomicInteger groupState=new AtomicInteger(0);
    //sockets:
    private DatagramSocket socketA=null;
    private DatagramSocket socketB=null;
    private DatagramSocket socketC=null;
    private DatagramSocket socketD=null;
    //UI handler and runnables:
    final Handler uiHandler=new Handler();
    final Runnable tickRunnable=new Runnable() { public void run() {pollPeers();}};

    /**
     * Runs on the UI thread once per tick. Trace: ticks 1 to 7 raise tickCount from 0 to 7; on
     * tick 8, tickCount 7 is above 6, so discovery is requested about 7.2 s after the threads
     * start.
     */
    public void pollPeers() {
        // Only warns and does not stop anything; the tick count keeps advancing while Wi-Fi is
        // off.
        if (cctvhome.wifiManager.isWifiEnabled()==false) {
            if (wifiWarned==0) {
                Toast.makeText(getBaseContext(), noWifiMsg, Toast.LENGTH_LONG).show();
                wifiWarned=1;
            }
        }
        if ((tickCount>6)&&(discoveryRequested==0)) {
            //ask android to discover peers
            p2pManager.discoverPeers(p2pChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    discoveryStarted=1;
                }
                @Override
                public void onFailure(int reason) {
                }
            });
            // Set outside the callback, so a failed request is not retried on later ticks.
            discoveryRequested=1;
        } else {
            // After discovery is requested both tests fail, and later ticks only repeat the Wi-Fi
            // check.
            if (discoveryRequested==0) {
                tickCount++;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //decorate action bar:
        g().a(true);
        g().a(R.drawable.cctvicon);

        //set the screen orientation mode (no sensor):
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        //set the layout for this activity:
        setContentView(R.layout.activity_cctvserver);

        //get references to TextView and ImageView objects:
        statusText=findViewById(R.id.txtinfo);
        screenViewA=findViewById(R.id.screena);
        screenViewB=findViewById(R.id.screenb);
        screenViewC=findViewById(R.id.screenc);
        screenViewD=findViewById(R.id.screend);

        //initialize state variables:
        groupState.set(0);

        //get status strings:
        creatingMsg=getString(R.string.creatingserver);
        waitMsg=getString(R.string.waitforcon);
        failMsg=getString(R.string.failcregrp);
        reappMsg=getString(R.string.reappg);
        noWifiMsg=getString(R.string.plzdntwifi);

        //set initial status text:
        statusText.setText(creatingMsg);

        //create camerastreams inbound camera picture frames
        if (streamThreadA==null) {
            streamThreadA=new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //open new socket at port 9378
                        socketA=new DatagramSocket(9378);
                        // Interrupting the thread does not unblock receive; in practice the loop
                        // ends when onPause closes the socket, receive throws a SocketException,
                        // and the silent IOException handler exits the thread.
                        while (streamThreadA.isInterrupted()==false) {
                            // A fresh buffer for each datagram; a datagram longer than 5120 bytes
                            // is truncated to fit it.
                            byte[] imageArrayA=new byte[5120];
                            //wait for inbound frames:
                            packetA=new DatagramPacket(imageArrayA, imageArrayA.length);
                            // Blocks until a datagram arrives.
                            socketA.receive(packetA);
                            //convert byte array to bitmap:
                            frameA=BitmapFactory.decodeByteArray(imageArrayA, 0, imageArrayA.length);
                            //render and display new bitmap:
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Reads the frame field when the runnable runs, not when it
                                    // was posted, so a newer frame may be shown and an older one
                                    // skipped. If the data cannot be decoded, the decoder returns
                                    // null and the screen is cleared.
                                    screenViewA.setImageBitmap(frameA);
                                }
                            });
                        }
                    } catch (IOException e) {
                    } catch (Exception E) {
                        E.printStackTrace();
                    }
                }
            });
        }
        // Same receive, decode and display loop as screen A, on port 9478.
        if (streamThreadB==null) {
            streamThreadB=new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //open new socket at port 9478
                        socketB=new DatagramSocket(9478);
                        while (streamThreadB.isInterrupted()==false) {
                            byte[] imageArrayB=new byte[5120];
                            //wait for inbound frames:
                            packetB=new DatagramPacket(imageArrayB, imageArrayB.length);
                            socketB.receive(packetB);
                            //convert byte array to bitmap:
                            frameB=BitmapFactory.decodeByteArray(imageArrayB, 0, imageArrayB.length);
                            //render and display new bitmap:
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    screenViewB.setImageBitmap(frameB);
                                }
                            });
                        }
                    } catch (IOException e) {
                    } catch (Exception E) {
                        E.printStackTrace();
                    }
                }
            });
        }
        // Same receive, decode and display loop as screen A, on port 9578.
        if (streamThreadC==null) {
            streamThreadC=new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //open new socket at port 9578
                        socketC=new DatagramSocket(9578);
                        while (streamThreadC.isInterrupted()==false) {
                            byte[] imageArrayC=new byte[5120];
                            //wait for inbound frames:
                            packetC=new DatagramPacket(imageArrayC, imageArrayC.length);
                            socketC.receive(packetC);
                            //convert byte array to bitmap:
                            frameC=BitmapFactory.decodeByteArray(imageArrayC, 0, imageArrayC.length);
                            //render and display new bitmap:
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    screenViewC.setImageBitmap(frameC);
                                }
                            });
                        }
                    } catch (IOException e) {
                    } catch (Exception E) {
                        E.printStackTrace();
                    }
                }
            });
        }
        // Same receive, decode and display loop as screen A, on port 9678.
        if (streamThreadD==null) {
            streamThreadD=new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //open new socket at port 9678
                        socketD=new DatagramSocket(9678);
                        while (streamThreadD.isInterrupted()==false) {
                            byte[] imageArrayD=new byte[5120];
                            //wait for inbound frames:
                            packetD=new DatagramPacket(imageArrayD, imageArrayD.length);
                            socketD.receive(packetD);
                            //convert byte array to bitmap:
                            frameD=BitmapFactory.decodeByteArray(imageArrayD, 0, imageArrayD.length);
                            //render and display new bitmap:
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    screenViewD.setImageBitmap(frameD);
                                }
                            });
                        }
                    } catch (IOException e) {
                    } catch (Exception E) {
                        E.printStackTrace();
                    }
                }
            });
        }

        //create tick thread to query wifi peers
        if (groupActive==0) {
            // groupActive is still 0 in a fresh instance, so this tick thread is always built
            // here.
            tickThread=new Thread() {
                @Override
                public void run() {
                    // The loop only posts work, so pollPeers itself always runs on the UI thread.
                    while (Thread.currentThread().isInterrupted()==false) {
                        try {
                            //sleep 900 ms
                            Thread.sleep(900);
                            //trigger ui handler to query wifi peers:
                            uiHandler.post(tickRunnable);
                        } catch (InterruptedException e) {
                            // Catching InterruptedException clears the interrupt flag, so it is
                            // set again here; without that the loop condition would never see the
                            // interrupt and the thread would keep ticking.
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
        // Listener callbacks for this channel run on the main looper, so the group and discovery
        // callbacks may update views directly.
        p2pChannel=p2pManager.initialize(this, Looper.getMainLooper(), null);
    }

    @Override
    protected void onDestroy() {
        // Ensures the activity is finished, not kept for reuse, once it is destroyed.
        finish();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // groupActive is 1 only after the group success callback started the tick thread.
        if (groupActive==1) {
            tickThread.interrupt();
            groupActive=0;
        }
        //destroy streams
        if (streamThreadA!=null) {
            streamThreadA.interrupt();
            // Nulling the field lets a group callback that arrives after pausing detect the pause
            // and undo the group.
            streamThreadA=null;
        }
        if (streamThreadB!=null) {
            streamThreadB.interrupt();
            streamThreadB=null;
        }
        if (streamThreadC!=null) {
            streamThreadC.interrupt();
            streamThreadC=null;
        }
        if (streamThreadD!=null) {
            streamThreadD.interrupt();
            streamThreadD=null;
        }
        //close sockets:
        if (socketA!=null) {
            try {
                socketA.close();
            } catch (Exception E) {}
        }
        if (socketB!=null) {
            try {
                socketB.close();
            } catch (Exception E) {}
        }
        if (socketC!=null) {
            try {
                socketC.close();
            } catch (Exception E) {}
        }
        if (socketD!=null) {
            try {
                socketD.close();
            } catch (Exception E) {}
        }
        //clear frames, stop discovery and remove our servers wifi group:
        frameA=null;
        frameB=null;
        frameC=null;
        frameD=null;
        // stopPeerDiscovery is available only from Jelly Bean, hence the version check.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            if (discoveryStarted==1) {
                p2pManager.stopPeerDiscovery(p2pChannel, null);
            }
        }
        if (groupState.get()==1) {
            p2pManager.removeGroup(p2pChannel, null);
        }
        //wrap it up:
        finish();
        super.onPause();
    }

    @Override
    protected void onResume() {
        //create wifi p2p group:
        p2pManager.createGroup(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                //paused before the group came up: its threads are gone, so the group is removed
                if (streamThreadA==null) {p2pManager.removeGroup(p2pChannel, null); return;}
                statusText.setText(waitMsg);
                groupState.set(1);
                // Each thread can be started only once, which is why onPause finishes the activity
                // instead of allowing a second resume.
                streamThreadA.start();
                streamThreadB.start();
                streamThreadC.start();
                streamThreadD.start();
                tickThread.start();
                // Lets onPause know the tick thread is running and must be interrupted.
                groupActive=1;
            }
            @Override
            public void onFailure(int reason) {
                // On failure no thread is started, and the status shows the failure and retry
                // messages in red.
                statusText.setTextColor(Color.RED);
                statusText.setText(failMsg + "\n \n" + reappMsg);
            }
        });
        super.onResume();
    }
}
