package com.draderen.wificalling;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.a.d;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/*session creator activity*/
public class walkicreate extends d { 
	private int countdownSeconds=60; //countdown seconds before the session starts
	private int wifiWarningShown=0; //was wi-fi warning displayed
	private int countdownFinished=0; //has countdown finished
	private int recordBufferSize; //buffer size for audio recording task
	private int trackBufferSize; //buffer size for audio playback
	private TextView statusText; //display status
	private TextView noteText; //note text
	private TextView countdownText; //display countdown
	private Button talkButton; //talk button
	private String creatingText; //creating session string
	private String waitText; //waiting for connections string
	private String failText; //failure text if can't create the session
	private String retryText; //retry text
	private String wifiWarningText; //wi-fi warning text
	private AudioRecord audioRecord; //for accessing microphone
    private AudioTrack audioTrack; //for accessing audio output
    private Thread audioThread; //audio communication thread
    private Thread peer1SendThread; //peer 1 thread
    private Thread peer2SendThread; //peer 2 thread
    private Thread peer3SendThread; //peer 3 thread
    private int countdownStarted=0; //has the countdown started
    private Thread countdownThread=null; //countdown thread
    private int peerDiscoveryStarted=0; //if peer discovery started
    private int discoverTicks=0; //number of ticks to discovery
    private int discoverRequested=0; //discover requested
    final Handler handler = new Handler(); //handler for running background tasks on ui thread
    /*wi-fi point to point connection variables*/
    private WifiP2pManager p2pManager; //wi-fi p2p manager
    private WifiP2pManager.Channel p2pChannel; //peer to peer channel
    /*audio processing variables*/
    private DatagramSocket audioInSocket=null; //socket for listening for audio
    private DatagramSocket peerListenSocket=null; //socket for listening for peers trying to join
    private DatagramSocket peerReplySocket=null; //socket for replying to joiners
    private DatagramSocket peer1Socket=null; //socket for peer #1
    private DatagramSocket peer2Socket=null; //socket for peer #2
    private DatagramSocket peer3Socket=null; //socket for peer #3
    private InetAddress peer1Address; //peer address 1
    private InetAddress peer2Address; //peer address 2
    private InetAddress peer3Address; //peer address 3
    private DatagramPacket peer1Packet; //datagram packet for peer 1
    private DatagramPacket peer2Packet; //datagram packet for peer 2
    private DatagramPacket peer3Packet; //datagram packet for peer 3
    private DatagramPacket receivedPacket; //received datagram packet
    private String[] peerAddresses=new String[10]; //host address strings of peers
    private int peer1Found=0; //if peer 1 has been found
    private int peer2Found=0; //if peer 2 has been found
    private int peer3Found=0; //if peer 3 has been found
    AtomicInteger talking=new AtomicInteger(0); //talking mode or listening mode
    AtomicInteger groupCreated=new AtomicInteger(0); //indicate whether group has been created
    AtomicInteger sessionState=new AtomicInteger(0); //0 waiting, 1 session started, 2 session terminated
    AtomicInteger sendPending1=new AtomicInteger(0); //is audio send pending for peer 1
    AtomicInteger sendPending2=new AtomicInteger(0); //is audio send pending for peer 2
    AtomicInteger sendPending3=new AtomicInteger(0); //is audio send pending for peer 3
    private volatile byte[] audioBuffer=new byte[1024]; //volatile audio buffer
    private AlphaAnimation fadeAnimation; //alpha animation for button fading
    private float fullAlpha=1.0f; //completely visible button
    private float dimAlpha=0.4f; //dimmed button
    /*audio manager stuff*/
    private AudioManager audioManager=null; //audio manager
    private int savedVolume=0; //saved volume level
    private int maxVolume=0; //maximum volume level
    
    /*check whether an address belongs to one of the peers that joined the session*/
    private boolean isJoinedPeer(InetAddress address) {
    	if(address==null) { return false; }
    	String host=address.getHostAddress(); //sender host address
    	return ((peer1Found==1)&&host.equals(peerAddresses[0]))||((peer2Found==1)&&host.equals(peerAddresses[1]))||((peer3Found==1)&&host.equals(peerAddresses[2]));
    }

    final Runnable tickTask = new Runnable() { //background count down task
		public void run() { //start task
			tick(); //run background tasks
         }
   	};

	public void tick() { //background tasks
		if(!walkihome.wifiManager.isWifiEnabled()) { //if wi-fi disabled display warning
			if(wifiWarningShown==0) { Toast.makeText(this.getBaseContext(), wifiWarningText, Toast.LENGTH_LONG).show(); wifiWarningShown=1; } //show warning about disabled wi-fi
		}
		if((discoverTicks>6)&&(discoverRequested==0)) { //try peer discovery once more than 6 ticks have passed
			p2pManager.discoverPeers(p2pChannel, 
					new WifiP2pManager.ActionListener() { //attempt discovery of peers
	        			@Override
	        			public void onSuccess() { //success attempting peer discovery
	        				peerDiscoveryStarted=1; //indicate that peer discovery was started successfully
	        			}
	        			@Override
	        			public void onFailure(int reason) { } //attempt to discover peers failed
	    			}
	    	);
			discoverRequested=1; //discover request done
		}
		else { if(discoverRequested==0) { ++discoverTicks; } }
		countdownText.setText(String.valueOf(countdownSeconds)); //display new countdown value
		if((countdownSeconds<=0)&&(countdownFinished==0)) { //countdown finished
			sessionState.set(1); //session started
			statusText.setText(""); //reset status text
			statusText.setVisibility(View.INVISIBLE); //hide status text
			countdownText.setText(""); //hide countdown text
			countdownText.setVisibility(View.INVISIBLE); //turn off countdown display
			talkButton.setEnabled(true); //enable talk button
			talkButton.setVisibility(View.VISIBLE); //show the talk button
			countdownFinished=1; //stop subsequent countdown
		}
		else { if((countdownFinished==0)) { --countdownSeconds; } } //keep counting down
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	g().a(true);
        g().a(R.drawable.walkiicon);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR); //ignore the orientation sensor
        setContentView(R.layout.activity_walkicreate); //set content view for this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC); //use music stream
        statusText=findViewById(R.id.waittxt); //display status
        noteText=findViewById(R.id.note); //note message
        countdownText=findViewById(R.id.countdown); //countdown text
        talkButton=findViewById(R.id.hldtalk); //talk button
        talkButton.setEnabled(false); //disable talk button
        talking.set(0); /*not talking*/ groupCreated.set(0); /*group not created*/ sessionState.set(0); /*session not started yet*/
        sendPending1.set(0); /*no send pending for peer 1*/ sendPending2.set(0); /*no send pending for peer 2*/
        sendPending3.set(0); /*no send pending for peer 3*/
        creatingText=getString(R.string.creatinggrp); //creating session
        waitText=getString(R.string.waitforcon); //waiting for connections text
        failText=getString(R.string.failcregrp); //failed to create a group
        retryText=getString(R.string.reappg); //retry text
        wifiWarningText=getString(R.string.plzdntwifi); //wi-fi warning
        audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE); //get audio mangager
        savedVolume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); //save current volume level
        maxVolume=audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); //get maximum volume level for music stream
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI); //set volume for music stream
        statusText.setText(creatingText); //creating session text
        if(audioThread==null) { //can create audio thread
        	audioThread=new Thread(new Runnable() { //audio communication thread
    			 @Override
	        	  public void run() { try {
    				recordBufferSize=AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT); //get minimum recording buffer size
    			    audioRecord=new AudioRecord(AudioSource.VOICE_COMMUNICATION, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
    			    audioRecord.startRecording(); //start recording
    			    trackBufferSize=AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT); //get minimum buffer size
    	        	audioTrack=new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, 
    	    				AudioFormat.ENCODING_PCM_16BIT, trackBufferSize, AudioTrack.MODE_STREAM); //audio output channel
    	    		audioTrack.play(); //start playing immediately
    	        	byte[] peerBuffer=new byte[1024]; //peer reply buffer
    	        	peerReplySocket=new DatagramSocket(); //peer reply socket
    	        	peerListenSocket=new DatagramSocket(8614); //start listening for peers joining
    	        	peerListenSocket.setSoTimeout(400); //timeout after 400 milliseconds
    	        	while((sessionState.get()==0)) { //while waiting for session to start
    	        		try {
    	        			byte[] cmdBuffer=new byte[1024]; //buffer for incomming peer requests
    	        			DatagramPacket cmdPacket=new DatagramPacket(cmdBuffer, cmdBuffer.length); //packet for peer request
    	        			peerListenSocket.receive(cmdPacket); //listen for peers trying to join
    	        			String peerAddress=cmdPacket.getAddress().getHostAddress(); //get peer address
    	        			if((peerAddress.matches(""))||(peerAddress.matches("0.0.0.0"))) { } //ignore invalid/bogus or uninitialized peer addresses
    	        			else { //may have incoming peer connection request
    	        				if(peer1Found==0) { //haven't connected to peer 1 yet
    	        					peerAddresses[0]=peerAddress; //peer 1 address
    	        					peer1Address=InetAddress.getByName(peerAddresses[0]); //get peer 1 address
    	        					DatagramPacket replyPacket=new DatagramPacket(peerBuffer, peerBuffer.length, peer1Address, 9473); //reply packet
    	        					peerReplySocket.send(replyPacket); //send a reply packet
    	        					peer1Found=1; //indicate that peer 1 has been found
    	        				}
    	        				else { //peer 1 connected
    	        					if((peer2Found==0)&&(!peerAddresses[0].equals(peerAddress))) { //not the same peer
    	        						peerAddresses[1]=peerAddress; //peer 2 address
    	        						peer2Address=InetAddress.getByName(peerAddresses[1]); //get peer 2 address
    	        						DatagramPacket replyPacket=new DatagramPacket(peerBuffer, peerBuffer.length, peer2Address, 9473); //reply packet
    	        						peerReplySocket.send(replyPacket); //send a reply packet
    	        						peer2Found=1; //indicate that peer 2 has been found	        						
    	        					}
    	        					else { //2 peers connected
    	        						if((peer3Found==0)&&(!peerAddresses[0].equals(peerAddress)&&(!peerAddresses[1].equals(peerAddress)))) { //not the same as peer 1 and 2
	        								peerAddresses[2]=peerAddress; //peer 3 address
	        								peer3Address=InetAddress.getByName(peerAddresses[2]); //get peer 3 address
	        								DatagramPacket replyPacket=new DatagramPacket(peerBuffer, peerBuffer.length, peer3Address, 9473); //reply packet
	        								peerReplySocket.send(replyPacket); //send a reply packet
	        								peer3Found=1; //indicate that peer 3 has been found
    	        						}
    	        					}
    	        				}
    	        			}
    	        		} catch(SocketTimeoutException peerTimeout) { } //ignore timeout exception, resume listening for peer connection attempts
    	        	}
    	        	if(sessionState.get()==1) { //if audio session started
    	        		try { //join the audio stream
	    	        		audioInSocket=new DatagramSocket(8374); //start receiving audio stream
					    	audioInSocket.setSoTimeout(400); //only block for 0.4 seconds
					    	byte[] inBuffer=new byte[audioBuffer.length]; //buffer for incoming audio packets
					    	if(peer1Found==1) { //peer #1 connected
					    		while(!audioThread.isInterrupted()) { //streaming audio
					    			if((sendPending1.get()==0)&&(sendPending2.get()==0)&&(sendPending3.get()==0)) { //audio send not pending
					    				if(talking.get()==1) { audioRecord.read(audioBuffer, 0, audioBuffer.length); } //read audio data to buffer
					    				else { //listening mode
					    					try { 
					    						receivedPacket=new DatagramPacket(inBuffer, inBuffer.length); //create packet to receive audio data
					    						audioInSocket.receive(receivedPacket); //receive some data
					    						if(isJoinedPeer(receivedPacket.getAddress())) { //audio from a joined peer
					    							System.arraycopy(inBuffer, 0, audioBuffer, 0, receivedPacket.getLength()); //copy received audio data to audio buffer
					    							audioTrack.write(audioBuffer, 0, receivedPacket.getLength()); //write received audio data to audio track
					    						}
					    						else { continue; } //nothing new to send on
					    					} catch(SocketTimeoutException socketTimeout) { continue; } //no new audio: resume audio streaming without sending
					    				}
					    				sendPending1.set(1); //audio send pending for peer 1
					    				sendPending2.set(1); //audio send pending for peer 2
					    				sendPending3.set(1); //audio send pending for peer 3
					    			}
					    		}
					    	}
    	        		} catch(IOException ioe) { }
    	        	}
    			 } catch(Exception e) { e.printStackTrace(); }}});
        }
        if(peer1SendThread==null) { //can create peer 1 send thread
        	peer1SendThread=new Thread(new Runnable() { //audio send thread for peer 1
   	  		 @Override
   	  		 public void run() { try {
   	  			 peer1Socket=new DatagramSocket(); //create a datagram socket
   	  			 while(!peer1SendThread.isInterrupted()) {
   	  				 if((sessionState.get()==1)&&(peer1Found==1)&&(sendPending1.get()==1)) { //audio send requested
   	  						peer1Packet=new DatagramPacket(audioBuffer, audioBuffer.length , peer1Address, 8473); //send audio to peer 1
   	  						peer1Socket.send(peer1Packet); //send the audio data
   	  						sendPending1.set(0); //just sent audio
   	  				 }
   	  			 }
   	  		 } catch(Exception e) { e.printStackTrace(); }}});
        }
        if(peer2SendThread==null) { //can start peer #2 send thread
        	peer2SendThread=new Thread(new Runnable() { //audio send thread for peer 2
   	  		 @Override
   	  		 public void run() { try {
   	  			 peer2Socket=new DatagramSocket(); //create a datagram socket
   	  			 while(!peer2SendThread.isInterrupted()) {
   	  				 if(sessionState.get()==1) {
   	  					if((peer2Found==1)&&(sendPending2.get()==1)) { //audio send requested
   	   	  					peer2Packet=new DatagramPacket(audioBuffer, audioBuffer.length , peer2Address, 8473); //send audio to peer 2
   	   	  					peer2Socket.send(peer2Packet); //send the audio data
   	   	  					sendPending2.set(0); //just sent audio
   	  					}
   	  					else { sendPending2.set(0); } //no peer to send to yet
   	  				 }
   	  			 }
   	  		 } catch(Exception e) { e.printStackTrace(); }}});
        }
        if(peer3SendThread==null) { //can start peer #3 send thread
        	peer3SendThread=new Thread(new Runnable() { //audio send thread for peer 3
   	  		 @Override
   	  		 public void run() { try {
   	  			 peer3Socket=new DatagramSocket(); //create a datagram socket
   	  			 while(!peer3SendThread.isInterrupted()) {
   	  				 if(sessionState.get()==1) {
   	  					if((peer3Found==1)&&(sendPending3.get()==1)) { //audio send requested
   	   	  					peer3Packet=new DatagramPacket(audioBuffer, audioBuffer.length , peer3Address, 8473); //send audio to peer 3
   	   	  					peer3Socket.send(peer3Packet); //send the audio data
   	   	  					sendPending3.set(0); //just sent audio
   	  					}
   	  					else { sendPending3.set(0); } //no peer to send to yet
   	  				 }
   	  			 }
   	  		 } catch(Exception e) { e.printStackTrace(); }}});
        }
        if(countdownStarted==0) { //can start countdown
        	countdownThread=new Thread() { //create thread to run the countdown
  	    	 @Override
  	    	 public void run() {
  	       		while(!Thread.currentThread().isInterrupted()) { //not stopped yet
  	       			try {
  	       				Thread.sleep(900); //sleep for 0.9 second
  	       				handler.post(tickTask); //do tick tasks
  	       			} catch(InterruptedException a) { Thread.currentThread().interrupt(); } //stop thread
  	       			catch(Exception e) { e.printStackTrace(); } //oops
  	       		}
  	    	 }
        	};
        }
        p2pManager=(WifiP2pManager)getSystemService(Context.WIFI_P2P_SERVICE); //get wi-f p2p manager
 	   	p2pChannel=p2pManager.initialize(this, getMainLooper(), null); //initialize wi-fi p2p channel
    }

    @Override
    protected void onDestroy() { //destroy activity
    	this.finish(); //finish this activity
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
    	sessionState.set(2); //session terminated
    	if(peer1SendThread!=null) { peer1SendThread.interrupt(); peer1SendThread=null; } //stop sending to peer #1
    	if(peer2SendThread!=null) { peer2SendThread.interrupt(); peer2SendThread=null; } //stop sending to peer #2
    	if(peer3SendThread!=null) { peer3SendThread.interrupt(); peer3SendThread=null; } //stop sending to peer #3
    	if(audioThread!=null) { audioThread.interrupt(); audioThread=null; } //stop audio processing thread
    	if(countdownStarted==1) { countdownThread.interrupt(); countdownStarted=0; } //interrupt the countdown thread
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0); //reset volume level to what it was prior to starting this activity
        if(audioManager!=null) { audioManager=null; }
    	if(peerReplySocket!=null) { try { peerReplySocket.close(); } catch(Exception e) { } } //close peer reply socket
    	if(peerListenSocket!=null) { try { peerListenSocket.close(); } catch(Exception e) { } } //close peer discovery socket
    	if((audioRecord!=null)&&(audioTrack!=null)) { audioRecord.stop(); audioTrack.stop(); audioRecord.release(); audioTrack.release(); } //stop recording audio
    	if(audioInSocket!=null) { try { audioInSocket.close(); } catch (Exception e) { } } //close audio stream in socket
    	if(peer1Socket!=null) { try { peer1Socket.close(); } catch(Exception e) { } } //close audio send socket for peer 1
    	if(peer2Socket!=null) { try { peer2Socket.close(); } catch(Exception e) { } } //close audio send socket for peer 2
    	if(peer3Socket!=null) { try { peer3Socket.close(); } catch(Exception e) { } } //close audio send socket for peer 3
    	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) { if(peerDiscoveryStarted==1) { p2pManager.stopPeerDiscovery(p2pChannel, null); } } //stop trying to discover peers
    	if(groupCreated.get()==1) { p2pManager.removeGroup(p2pChannel, null); } //remove group
        finish(); //finish this activity
        super.onPause();
    }
    
    @Override
    protected void onResume() {
    	talkButton.setOnTouchListener(new View.OnTouchListener() { //setup touch listener for talk button
  		 public boolean onTouch(View view, MotionEvent anEvent) { //touched the button
  			 switch(anEvent.getAction()) { //check touch action
  			 	case MotionEvent.ACTION_DOWN: //down action
  			 	talking.set(1); //talking mode
  			 	fadeAnimation=new AlphaAnimation(dimAlpha, dimAlpha); //dim the button
  			 	fadeAnimation.setFillAfter(true); //retain alpha state after the animation finishes
  			 	talkButton.startAnimation(fadeAnimation); //start fade animation
  			 	break;
  			 	case MotionEvent.ACTION_UP: //finger removed from button
  			 	case MotionEvent.ACTION_CANCEL: //gesture cancelled
  			 	talking.set(0); //listening mode
  			 	fadeAnimation=new AlphaAnimation(fullAlpha, fullAlpha); //un-dim the button
  			 	fadeAnimation.setFillAfter(true); //retain alpha state after the animation finishes
  			 	talkButton.startAnimation(fadeAnimation); //start fade animation
  			 	noteText.setVisibility(View.INVISIBLE); 
  			 	break;
  			 } return true;
  		 }
  	    });
    	p2pManager.createGroup(p2pChannel, new WifiP2pManager.ActionListener() {
    		@Override
            public void onSuccess() {
    			if(audioThread==null) { p2pManager.removeGroup(p2pChannel, null); return; } //paused before the group came up: its threads are gone, so remove the group
    			statusText.setText(waitText); //display text telling user they can start while waiting for connections
    			groupCreated.set(1);
    			audioThread.start(); //start audio thread
    			peer1SendThread.start(); //start sending to peer 1
    			peer2SendThread.start(); //start sending to peer 2
    			peer3SendThread.start(); //start sending to peer 3
    			countdownThread.start(); //start counting down
    			countdownStarted=1;
            }

            @Override
            public void onFailure(int reason) {
            	statusText.setTextColor(Color.RED); //change status text to red
    			statusText.setText(failText); //display failure to create a group message
    			countdownText.setText(retryText); //try again next time
            }
    	});
        super.onResume();
    }
}
