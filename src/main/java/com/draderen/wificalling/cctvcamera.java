/*
 * Streams a cropped, low-quality JPEG of the camera preview over UDP to a Wi-Fi Direct group owner
 * that the user picks. A background thread posts pollTask to the main thread every five seconds,
 * and each discoverAndConnect call issues whichever step its flags show is due: discover peers,
 * list group owners in a dialog, or connect to the chosen one. Once connected, the receiver
 * records the owner's address and starts socketThread, which opens the socket and then starts
 * sendThread. The preview callback keeps replacing frameBytes, and sendThread resends the latest
 * one to a port picked from cctvhome.selectedCamera.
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
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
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
import android.support.v7.a.d;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class cctvcamera extends d {
    /**
     * Integer flags used as booleans (0 or 1). discoveryStarted, discoverySucceeded, peersListed,
     * deviceChosen and connectStarted each gate one step of discoverAndConnect, and the refresh
     * button clears them to restart the sequence. The crop fields hold the preview rectangle that
     * is compressed on every frame.
     */
    private int pollRunning = 0, discoverySucceeded = 0, discoveryStarted = 0,  peersListed = 0, deviceChosen =0, connectStarted=0, connectedFlag = 0,
        selectedIndex = 0, wifiWarningShown = 0,  previewWidth, previewHeight, port, cropLeft, cropTop, cropRight, cropBottom;
    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel p2pChannel;
    private IntentFilter intentFilter;
    private TextView statusText;
    private Thread pollThread, socketThread, sendThread;
    private String connectedDeviceName="", noPeersMessage, searchingText,refreshText,retryHint,selectDeviceTitle,connectText,
        wifiOffMessage, disconnectedMessage, connectedPrefix;
    /**
     * Set to 1 only after connect succeeds. The broadcast receiver ignores connection changes
     * until then, and onPause uses it to decide whether to tear down the group.
     */
    AtomicInteger connectionState = new AtomicInteger(0);
    private Button refreshButton;
    private RelativeLayout previewLayout;
    private List deviceList = new ArrayList(), groupOwners = new ArrayList();
    private WifiP2pDevice currentDevice, chosenDevice, groupOwnerDevice;
    private WifiP2pConfig connectConfig;
    private ArrayList <String> deviceNames = new ArrayList <String>();
    /**
     * Static, so the camera outlives a single instance. onPause releases it and sets it back to
     * null so the next onCreate opens it again.
     */
    public static Camera camera;
    private CameraPreview cameraPreview;
    private InetAddress serverAddress;
    /**
     * Written by the connection-info callback on the main thread and read by socketThread, hence
     * volatile.
     */
    private volatile String hostAddress="";
    private DatagramSocket socket=null;
    private YuvImage yuvImage;
    private ByteArrayOutputStream jpegStream;
    /**
     * Latest JPEG frame, replaced by previewCallback and read by sendThread. Each frame is a new
     * array and only the reference is swapped, so the sender reads a whole frame.
     */
    private volatile byte[] frameBytes;
    /**
     * Created with the activity on the main thread, so runnables that pollThread posts here run
     * where the UI and Wi-Fi Direct calls are made.
     */
    final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);g().a(true);
        g().a(R.drawable.cctvicon); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.activity_cctvcamera);
        searchingText = getString(R.string.seacfoser);
        noPeersMessage = getString(R.string.noserfoun); retryHint = getString(R.string.reappg);
        refreshText = getString(R.string.refresh); selectDeviceTitle = getString(R.string.seldev);
        connectText = getString(R.string.connect); wifiOffMessage = getString(R.string.plzdntwifi);
        disconnectedMessage = getString(R.string.discntd); connectedPrefix = getString(R.string.connected);
        connectionState.set(0);
        statusText = findViewById(R.id.txtinfo);
        refreshButton = findViewById(R.id.refresh);
        // If a camera is still held from an earlier instance, it is reused and the searching text
        // is shown instead of opening it again.
        if (camera == null) {camera = Camera.open();} else {Toast.makeText(getBaseContext(),
            searchingText, Toast.LENGTH_LONG).show();}
        cameraPreview = new CameraPreview(this, camera);
        previewLayout = findViewById(R.id.pgfdb); previewLayout.addView(cameraPreview);
        Camera.Size previewSize = camera.getParameters().getPreviewSize(); previewWidth = previewSize.width;
        // The crop keeps the middle of the frame by trimming 1/2.6 of each dimension from each
        // side. For a 640x480 preview this gives left 246, right 394, top 185 and bottom 295, a
        // 148x110 region.
        previewHeight = previewSize.height; cropLeft = Math.round(previewWidth/2.6f);
        cropTop = Math.round(previewHeight/2.6f); cropRight=Math.round(previewWidth- (previewWidth/2.6f));
        cropBottom=Math.round(previewHeight - (previewHeight/2.6f));
        p2pManager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
        p2pChannel = p2pManager.initialize(this, getMainLooper(), null);
        // The receiver starts this thread after it sets hostAddress. The thread opens the socket
        // and resolves the target, and only then starts sendThread, which needs both.
        if (socketThread ==null) {socketThread= new Thread (new Runnable() {public void run() {
            try {
                try{socket = new DatagramSocket();
                    // When no usable group owner address was recorded, a fixed default address is
                    // used instead.
                    if (hostAddress.matches("0.0.0.0") || hostAddress.matches(""))
                        {hostAddress = "192.168.49.1"; serverAddress= InetAddress.getByName(hostAddress);}
                    else {serverAddress= InetAddress.getByName(hostAddress);} sendThread.start();}
                catch (IOException e){}
            }
            catch (Exception e) {e.printStackTrace();};
        }});} if (sendThread==null) {sendThread= new Thread (new Runnable() {public void run() {
            // Sends the current frame over and over with no delay until interrupted; each datagram
            // carries one whole JPEG.
            try { while (!sendThread.isInterrupted()) {
                DatagramPacket packet = new DatagramPacket(
                        frameBytes, frameBytes.length, serverAddress, port);
                socket.send(packet); }
            }
            catch (Exception e) {e.printStackTrace();};
        }});} camera.setPreviewCallback(previewCallback);
        // Only connection changes arrive through this filter; discovery and peer results come
        // through the listeners passed in discoverAndConnect.
        intentFilter = new IntentFilter(); intentFilter.
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // Each camera slot chosen on the home screen sends to its own port, from 9378 for slot 1
        // up to 9678 for slot 4. Any other value leaves port at 0.
        if  (cctvhome.selectedCamera == 1) {port = 9378;}
        else if (cctvhome.selectedCamera == 2) {port = 9478;}
        else if (cctvhome.selectedCamera == 3) {port = 9578;}
        else if (cctvhome.selectedCamera == 4) {port = 9678;}
    }
    @Override
    protected void onDestroy() {
        if (pollRunning == 1){pollThread.interrupt();pollRunning=0;}
        finish();
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        // The preview is stopped and its callback cleared before release, so no frame is delivered
        // for a released camera.
        try {camera.stopPreview();} catch (Exception e){}
        camera.setPreviewCallback(null);
        if (camera != null) {camera.release();camera = null;}
        if (pollRunning==1){pollThread.interrupt();pollRunning=0;}
        if (socketThread != null){socketThread.interrupt();socketThread = null;}
        if (sendThread != null){sendThread.interrupt();sendThread = null;}
        // Pairs with the registerReceiver in onResume.
        unregisterReceiver(p2pReceiver);
        if (socket != null) {try{socket.close();}catch (Exception e){}}
        // stopPeerDiscovery is called only on API 16 and later, and only if discovery was
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        if (discoveryStarted==1) {p2pManager.stopPeerDiscovery(p2pChannel, null);}}
        // cancelConnect only stops a negotiation; removeGroup leaves a group that has formed.
        if (connectionState.get() == 1) {p2pManager.cancelConnect(p2pChannel, null); p2pManager.removeGroup(p2pChannel, null);}
        // The activity ends whenever it leaves the foreground, so the next session starts from
        // onCreate with fresh flags.
        finish();
        super.onPause();
    }
    @Override
    protected void onResume() {
        registerReceiver(p2pReceiver, intentFilter);
        // pollRunning keeps a second poll thread from starting. An interrupt from onPause or
        // onDestroy ends the loop through the InterruptedException branch, which restores the
        // interrupt flag and breaks.
        if (pollRunning==0) {
            pollThread = new Thread() {
                @Override
                public void run() {
                    while(!Thread.currentThread().isInterrupted()) {try{Thread.sleep(5000); /*5 sec delay */
                     handler.post(pollTask);} catch (InterruptedException e) {Thread.currentThread().
                        interrupt(); break;} catch(Exception e) {e.printStackTrace();}}}};
            pollThread.start();
            pollRunning = 1;}
        refreshButton.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
            Animation animate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);
            refreshButton.startAnimation(animate); animate.setDuration(600);
            // Refresh acts after a failed discovery, or after a peer list was shown and nothing was
            // picked or the connect failed; clearing the flags makes the next poll discover and
            // list peers again.
            if ((peersListed==1 || discoverySucceeded==0) && deviceChosen==0){ statusText.setTextColor(Color.RED); statusText.setText(refreshText);
            discoverySucceeded=0; discoveryStarted=0; peersListed = 0; deviceChosen =0; connectStarted=0;
        }}});
        super.onResume();
    }
    /**
     * Runs on the main thread through handler, so each step's UI updates and Wi-Fi Direct calls
     * happen there.
     */
    final Runnable pollTask = new Runnable() {      public void run(){
        discoverAndConnect();
    }};
    /**
     * Converts each NV21 preview frame to JPEG at quality 10, compressing only the crop rectangle,
     * and publishes the result in frameBytes. If a frame fails, it is dropped and the previous
     * frame stays.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {    public void
    onPreviewFrame(byte[] frameData, Camera previewCamera) {try { yuvImage = new YuvImage(frameData, ImageFormat.NV21,
    previewWidth, previewHeight, null); jpegStream = new ByteArrayOutputStream();
    yuvImage.compressToJpeg(new Rect(cropLeft, cropTop, cropRight, cropBottom), 10, jpegStream);
    frameBytes = jpegStream.toByteArray();}         
    catch (Exception e) {}}};

    private BroadcastReceiver p2pReceiver = new BroadcastReceiver(){ public void onReceive(
        Context context, Intent intent){ String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
        // Reacts only after this activity's connect has succeeded. connectedFlag makes the status
        // update and the socketThread start happen just once.
        if (networkInfo.isConnected() && connectionState.get() == 1){
        p2pManager.requestConnectionInfo(p2pChannel, new WifiP2pManager.ConnectionInfoListener() {
        @Override      public void onConnectionInfoAvailable(WifiP2pInfo info) {
        InetAddress groupOwnerAddress = info.groupOwnerAddress; hostAddress=groupOwnerAddress.getHostAddress();
        if (connectedFlag==0){statusText.setText(connectedPrefix+connectedDeviceName);refreshButton.setEnabled(false);
        refreshButton.setVisibility(View.INVISIBLE); socketThread.start(); connectedFlag=1;}}  
        });} else { if (connectionState.get() == 1 && connectedFlag==1) {
        Toast.makeText(getBaseContext(), disconnectedMessage, Toast.LENGTH_LONG).show();
        }}}}};

    /**
     * Each call checks the flags and issues whichever requests are due. discoverPeers is requested
     * once, the peer dialog is shown once after discovery succeeds, and connect is issued once
     * after a device is picked. Because it runs every five seconds, a step whose callback has not
     * arrived yet is simply checked again on the next poll.
     */
    public void discoverAndConnect() {
        // The Wi-Fi-off warning is shown once per activity instance.
        if (!(cctvhome.wifiManager.isWifiEnabled()) && wifiWarningShown==0) {
            Toast.makeText(getBaseContext(), wifiOffMessage, Toast.LENGTH_LONG).show();
        wifiWarningShown=1;}
        // discoveryStarted is set on both success and failure, so discovery is not retried on its
        // own; after a failure only the refresh button resets it.
        if (discoveryStarted==0){p2pManager.discoverPeers(p2pChannel, new WifiP2pManager.ActionListener() {
        @Override      public void onFailure(int reasonCode) {
        statusText.setTextColor(Color.RED); statusText.setText("error "+"\n"+retryHint);
        discoveryStarted=1;            }
        @Override      public void onSuccess() {
        statusText.setTextColor(Color.WHITE); statusText.setText(searchingText);discoverySucceeded=1;
        discoveryStarted=1;          }});}  
        if (discoverySucceeded == 1 && peersListed == 0){
        p2pManager.requestPeers(p2pChannel, new WifiP2pManager.PeerListListener() {
        @Override        public void onPeersAvailable(WifiP2pDeviceList peers) {
        deviceNames.clear();
        // Only peers that are group owners are offered, and the connect step looks up the choice
        // in groupOwners by the picked index.
        deviceList.clear(); deviceList.addAll(peers.getDeviceList()); groupOwners.clear();
        if (!deviceList.isEmpty()) {
        for(int incr = 0; incr < deviceList.size(); incr++) {
        currentDevice = (WifiP2pDevice) deviceList.get(incr);
        if (currentDevice.isGroupOwner()) {groupOwners.add(deviceList.get(incr));}}
        for(int i = 0; i < groupOwners.size(); i++) {
        groupOwnerDevice = (WifiP2pDevice) groupOwners.get(i);
        deviceNames.add(groupOwnerDevice.deviceName);}}
     else {deviceNames.add(noPeersMessage);statusText.setText(noPeersMessage);}
        CharSequence [] displayList = deviceNames.toArray(new CharSequence [deviceNames.size()]);
        AlertDialog.Builder buddyListBuilder = new AlertDialog.Builder(cctvcamera.this);
        buddyListBuilder.setTitle(selectDeviceTitle); buddyListBuilder.setItems(displayList,
     new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) {
     selectedIndex = which; if(!groupOwners.isEmpty()){deviceChosen=1;} dialog.cancel();}});
     // peersListed keeps the dialog from reappearing on every poll until refresh clears it.
     buddyListBuilder.show(); peersListed = 1;
     }});  }
     // selectedIndex matches the order of groupOwners because the names were added in the same
     // loop.
     if (connectStarted == 0 && deviceChosen==1){ chosenDevice = (WifiP2pDevice) groupOwners.get(selectedIndex);
     connectedDeviceName = chosenDevice.deviceName; connectConfig = new WifiP2pConfig();
     // Requests push-button WPS setup.
     connectConfig.deviceAddress = chosenDevice.deviceAddress; connectConfig.wps.setup = WpsInfo.PBC;
     p2pManager.connect(p2pChannel, connectConfig, new WifiP2pManager.ActionListener() {
     @Override         public void onFailure(int errorCode) {
            // Clearing deviceChosen lets refresh restart the sequence. connectStarted stays 1, so
            // no new connect is issued until then.
            statusText.setTextColor(Color.RED); statusText.setText("error "+"\n"+retryHint); deviceChosen=0;}
     @Override         public void onSuccess() {statusText.setText(connectText); connectionState.set(1);}});
    connectStarted=1;}}
}
