/*
 * Home screen that turns Wi-Fi on, shows a help dialog until the user opts out, and launches
 * either cctvserver or cctvcamera for one of four slots. Before any launch it checks for mobile
 * data and then for a regular Wi-Fi connection, and shows a prompt leading to the matching
 * settings screen instead of launching. cctvcamera reads the static wifiManager and
 * selectedCamera, and the slot decides which port its frames go to. Wi-Fi is switched back off on
 * destroy only if it was off when this screen was created.
 */
package com.draderen.wificalling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.a.d;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class cctvhome extends d {
    private String helpText,helpPositiveLabel,helpNegativeLabel,dataPromptText,settingsButtonLabel,wifiPromptText,cancelLabel;
    /**
     * Static so that cctvcamera can check whether Wi-Fi is on without its own lookup.
     */
    public static WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private Button createButton,cameraButton1,cameraButton2,cameraButton3,cameraButton4;
    /**
     * Slot 1 to 4, set just before cctvcamera starts. It is never reset, so it holds the last
     * launched slot.
     */
    public static int selectedCamera;
    private boolean wifiConnected,mobileConnected;
    /**
     * wifiWasEnabled records whether Wi-Fi was already on at creation, so onDestroy turns off only
     * a radio this screen turned on. paused marks that onResume follows a pause.
     */
    private int wifiWasEnabled=0, paused=0;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);g().a(true);
        g().a(R.drawable.cctvicon); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.activity_cctvhome);
        helpText = getString(R.string.cctvhelp);
        helpPositiveLabel = getString(R.string.ok); helpNegativeLabel = getString(R.string.dntshag);
        dataPromptText = getString(R.string.trnmdata); settingsButtonLabel = getString(R.string.ok);
        wifiPromptText = getString(R.string.trnofwifi); cancelLabel = getString(R.string.cancels);
    AdView adView = this.findViewById(R.id.adview); adView.loadAd(new AdRequest.Builder().build());
    // The help opt-out is stored in this private preferences file under the key cctvhelp.
    prefs = getSharedPreferences( "metal",MODE_PRIVATE); createButton=findViewById(R.id.create);
    cameraButton1=findViewById(R.id.cama); cameraButton2=findViewById(R.id.camb);
    cameraButton3=findViewById(R.id.camc); cameraButton4=findViewById(R.id.camd);
    wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
        // The camera screen's Wi-Fi Direct calls need the Wi-Fi radio on, so it is switched on
        // here without asking.
        if (wifiManager.isWifiEnabled()){wifiWasEnabled=1;} else {wifiManager.setWifiEnabled(true);}
    connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The help dialog appears on every creation until the user chooses the negative button.
        if (prefs.getInt("cctvhelp",0)==0){showHelpDialog();}
    }
    /**
     * Either button closes the dialog, but only the negative one stores cctvhelp as 1, which
     * suppresses the dialog on later launches. commit writes the value before the dialog closes.
     */
    public void showHelpDialog(){
    AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
        helpBuilder.setMessage(helpText); helpBuilder.setCancelable(true);
        helpBuilder.setPositiveButton(helpPositiveLabel,new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {dialog.cancel();}});
        helpBuilder.setNegativeButton(helpNegativeLabel,new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
        prefsEditor = prefs.edit(); prefsEditor.putInt("cctvhelp", 1);
        prefsEditor.commit(); dialog.cancel();}});
    // The walkialert layout is set as the dialog's view in addition to the message.
    AlertDialog alert = helpBuilder.create(); alert.setView
        (getLayoutInflater().inflate(R.layout.walkialert, null)); alert.show();
    }
    /**
     * Not cancelable, so the user must either open the data roaming settings or cancel, and cancel
     * also closes this screen.
     */
    public void showDataPrompt(){
        AlertDialog.Builder dataPromptBuilder = new AlertDialog.Builder(this);
        dataPromptBuilder.setMessage(dataPromptText).setCancelable(false);
        dataPromptBuilder.setPositiveButton(settingsButtonLabel,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent settingsIntent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS );
                startActivity(settingsIntent); dialog.cancel();
        }});
        dataPromptBuilder.setNegativeButton(cancelLabel,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {dialog.cancel(); finish();}});
        AlertDialog dataAlert = dataPromptBuilder.create(); dataAlert.show();
    }
    /**
     * Same shape as showDataPrompt, but the positive button opens the Wi-Fi settings.
     */
    public void showWifiPrompt(){
        AlertDialog.Builder wifiPromptBuilder = new AlertDialog.Builder(this);
        wifiPromptBuilder.setMessage(wifiPromptText).setCancelable(false);
        wifiPromptBuilder.setPositiveButton(settingsButtonLabel,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
        Intent settingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS );
        startActivity(settingsIntent); dialog.cancel();
        }});
        wifiPromptBuilder.setNegativeButton(cancelLabel,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {dialog.cancel(); finish();}});
    AlertDialog wifiPromptAlert = wifiPromptBuilder.create(); wifiPromptAlert.show();
    }
    @Override
    protected void onDestroy() {
        // Turns Wi-Fi off only when it was off at creation and is still on now.
        if (wifiWasEnabled==0 && wifiManager.isWifiEnabled()) {wifiManager.setWifiEnabled(false);}
        finish(); super.onDestroy();
    }
    @Override
    protected void onPause() {
        paused=1; super.onPause();
    }
    @Override
    protected void onResume() {
        // After a pause, such as a visit to a settings or camera screen, Wi-Fi is switched on
        // again if it is off. The listeners below are reassigned on every resume, replacing the
        // earlier ones.
        if (paused==1){
        if (!(wifiManager.isWifiEnabled())) {wifiManager.setWifiEnabled(true);}}
        // Each launch requires no mobile data and no normal Wi-Fi connection, checked in that
        // order, so that Wi-Fi Direct traffic is not routed elsewhere. getNetworkInfo returns
        // null for mobile on devices without a mobile radio, which counts as not connected.
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override            public void onClick(View v) {NetworkInfo mobileInfo =connectivityManager.
                getNetworkInfo(ConnectivityManager.TYPE_MOBILE); mobileConnected =mobileInfo != null && mobileInfo.isConnected();
            wifiConnected =connectivityManager.getNetworkInfo(ConnectivityManager.
            TYPE_WIFI).isConnected(); if (mobileConnected){showDataPrompt();
            }
            else if(wifiConnected){showWifiPrompt();} else{
            // cctvserver is launched without setting selectedCamera.
            Intent intent = new Intent(cctvhome.this, cctvserver.class);
            startActivity(intent);}
            }                     });
        // The four camera buttons repeat the create button's checks and differ only in the slot
        // number they store before launching cctvcamera.
        cameraButton1.setOnClickListener(new View.OnClickListener() {
            @Override            public void onClick(View v) {NetworkInfo mobileInfo =connectivityManager.getNetworkInfo
                (ConnectivityManager.TYPE_MOBILE); mobileConnected =mobileInfo != null && mobileInfo.isConnected(); wifiConnected =connectivityManager.
                getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected(); if (mobileConnected){showDataPrompt();
            }
            else if(wifiConnected){showWifiPrompt();} else{selectedCamera = 1;
            Intent intent = new Intent(cctvhome.this, cctvcamera.class);
            startActivity(intent);}
            }                     });
        cameraButton2.setOnClickListener(new View.OnClickListener() {
            @Override            public void onClick(View v) {NetworkInfo mobileInfo =connectivityManager.getNetworkInfo
                (ConnectivityManager.TYPE_MOBILE); mobileConnected =mobileInfo != null && mobileInfo.isConnected(); wifiConnected =connectivityManager.getNetworkInfo
                (ConnectivityManager.TYPE_WIFI).isConnected(); if (mobileConnected){showDataPrompt();
            }
            else if(wifiConnected){showWifiPrompt();} else{selectedCamera = 2;
            Intent intent = new Intent(cctvhome.this, cctvcamera.class);
            startActivity(intent);}
            }                     });
        cameraButton3.setOnClickListener(new View.OnClickListener() {
            @Override            public void onClick(View v) {NetworkInfo mobileInfo =connectivityManager.getNetworkInfo
                (ConnectivityManager.TYPE_MOBILE); mobileConnected =mobileInfo != null && mobileInfo.isConnected(); wifiConnected =connectivityManager.getNetworkInfo
            (ConnectivityManager.TYPE_WIFI).isConnected();if (mobileConnected){showDataPrompt();
        }
        else if(wifiConnected){showWifiPrompt();} else{selectedCamera = 3;
            Intent intent = new Intent(cctvhome.this, cctvcamera.class);
            startActivity(intent);}
        }    });
        cameraButton4.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {NetworkInfo mobileInfo =connectivityManager.getNetworkInfo
               (ConnectivityManager.TYPE_MOBILE); mobileConnected =mobileInfo != null && mobileInfo.isConnected(); wifiConnected =connectivityManager.getNetworkInfo
               (ConnectivityManager.TYPE_WIFI).isConnected(); if (mobileConnected){showDataPrompt();
        }
        else if(wifiConnected){showWifiPrompt();} else{selectedCamera = 4;
            Intent intent = new Intent(cctvhome.this, cctvcamera.class);
            startActivity(intent);}
        }                     });
        super.onResume();
    }
}
