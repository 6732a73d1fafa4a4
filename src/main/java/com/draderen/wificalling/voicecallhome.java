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
import android.support.v7.a.d;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/*home screen where the user can choose to create or join a call*/
public class voicecallhome extends d {
    private int wifiWasEnabled = 0; //was wi-fi on prior to running this activity
    private int paused = 0; //has this activity been paused
    public static WifiManager wifiManager; //wi-fi manager
    private Button createButton; //button for creating a call
    private Button joinButton; //button for joining a call
    private String helpMessage; //help message
    private String okLabel; //label for ok
    private String dontShowLabel; //label for don't show message again
    private String roamingMessage; //displayed if a mobile connection is present when attempting to establish a call
    private String cancelLabel; //label for cancel button
    private String wifiMessage; //displayed if a wi-fi connection is present when attempting to establish a call
    private SharedPreferences prefs; //shared preferences
    private SharedPreferences.Editor prefsEditor; //editor for shared preferences
    private ConnectivityManager connectivityManager; //manage network connectivity
    private boolean mobileConnected; //is there a mobile connection present
    private boolean wifiConnected; //is there a wi-fi connection present
    /*show data roaming dialog*/
    public void showRoamingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this); //get dialog box
        builder.setMessage(roamingMessage).setCancelable(false); //display dialog message
        builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener() { //ok
            @Override
            public void onClick(DialogInterface dialog, int which) { //user clicked ok
                Intent toMobileSettings=new Intent("android.settings.DATA_ROAMING_SETTINGS"); //go to data roaming settings
                startActivity(toMobileSettings); //go to settings activity
                dialog.cancel(); //cancel the dialog
            }
        });
        builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() { //cancel
            @Override
            public void onClick(DialogInterface dialog, int which) { //user clicked cancel
                dialog.cancel(); //cancel dialog
                finish(); //destroy the activity
            }
        });
        builder.create().show(); //display the roaming data message
    }

    /*wi-fi connection present dialog*/
    public void showWifiDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this); //get dialog box
        builder.setMessage(wifiMessage).setCancelable(false); //display dialog message
        builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener() { //ok
            @Override
            public void onClick(DialogInterface dialog, int which) { //user clicked ok
                Intent toWifiSettings=new Intent("android.settings.WIFI_SETTINGS"); //go to wi-fi settings
                startActivity(toWifiSettings); //start the settings activity
                dialog.cancel(); //cancel the dialog
            }
        });
        builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() { //cancel
            @Override
            public void onClick(DialogInterface dialog, int which) { //user clicked cancel
                dialog.cancel(); //cancel dialog
                finish(); //destroy activity
            }
        });
        builder.create().show(); //show dialog
    }

    /*display help box*/
    public void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this); //get dialog
        builder.setMessage(helpMessage); //display help message
        builder.setCancelable(true); //can cancel help box
        builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener() { //ok button
            @Override
            public void onClick(DialogInterface dialog, int which) { //user clicked ok
                dialog.cancel(); //cancel dialog
            }
        });
        builder.setNegativeButton(dontShowLabel, new DialogInterface.OnClickListener() { //don't show again option
            @Override
            public void onClick(DialogInterface dialog, int which) { //user clicked don't show again
                //set preference so that help box won't display again
                prefsEditor=prefs.edit(); //get editor for preferences
                prefsEditor.putInt("walkihelp", 1); //set preference
                prefsEditor.commit(); //write preference(s)
                dialog.cancel(); //cancel dialog
            }
        });
        AlertDialog dialog = builder.create(); //create the dialog
        dialog.setView(getLayoutInflater().inflate(R.layout.walkialert, null)); //add a view
        dialog.show(); //show dialog
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g().a(true);
        g().a(R.drawable.vcallicon);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR); //ignore the orientation sensor
        setContentView(R.layout.activity_voicecallhome); //set content view for this activity
        AdView adView=this.findViewById(R.id.adview); //get ad view
        AdRequest adRequest=new AdRequest.Builder().build(); //get ad request
        adView.loadAd(adRequest); //start with ad
        helpMessage=getString(R.string.vcallhelp); //help message
        okLabel=getString(R.string.ok); //ok label
        dontShowLabel=getString(R.string.dntshag); //don't show again label
        roamingMessage=getString(R.string.trnmdata); //mobile data message
        cancelLabel=getString(R.string.cancels); //cancel button label
        wifiMessage=getString(R.string.trnofwifi); //wi-fi message
        prefs=getSharedPreferences("metal", MODE_PRIVATE); //get preferences
        createButton=findViewById(R.id.create); //create call button
        joinButton=findViewById(R.id.join); //join call button
        wifiManager=(WifiManager)getSystemService(Context.WIFI_SERVICE); //get wi-fi manager
        if(wifiManager.isWifiEnabled()) { wifiWasEnabled=1; } //wi-fi on prior to running if wi-f enabled
        else { wifiManager.setWifiEnabled(true); } //enable wi-fi
        connectivityManager=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); //get network connectivity manager
        if(prefs.getInt("walkihelp",0)==0) { showHelpDialog(); } //display help dialog unless the user chose not to show it again
    }

    @Override
    protected void onDestroy() { //destroy activity
        if(wifiWasEnabled==0) { if(wifiManager.isWifiEnabled()) { wifiManager.setWifiEnabled(false); } } //turn off wi-fi if it wasn't enabled
        this.finish(); //finish this activity
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        paused=1; //activity has been paused
        super.onPause();
    }

    @Override
    protected void onResume() {
        if(paused==1) { //returning from pause
            if(!wifiManager.isWifiEnabled()) { wifiManager.setWifiEnabled(true); } //re-enable wi-fi
        }
        createButton.setOnClickListener(new View.OnClickListener() { //setup on click listener for create button
            @Override
            public void onClick(View v) { //clicked create call button
                NetworkInfo mobileInfo=connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                mobileConnected=(mobileInfo!=null)&&mobileInfo.isConnected(); //see if a mobile connection is present
                wifiConnected=connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected(); //see if a wi-fi connection is present
                if(mobileConnected) { showRoamingDialog(); } //display roaming information dialog
                else {
                    if(wifiConnected) { showWifiDialog(); } //display info dialog
                    else { //call can be established
                        Intent toCreateActivity=new Intent(voicecallhome.this, vcallcreate.class); //go to call creation activity
                        startActivity(toCreateActivity); //start the activity for call creation
                    }
                }
            }
        });
        joinButton.setOnClickListener(new View.OnClickListener() { //setup on click listener for join button
            @Override
            public void onClick(View v) { //clicked join call button
                NetworkInfo mobileInfo=connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                mobileConnected=(mobileInfo!=null)&&mobileInfo.isConnected(); //see if a mobile connection is present
                wifiConnected=connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected(); //see if a wi-fi connection is present
                if(mobileConnected) { showRoamingDialog(); } //display roaming information dialog
                else {
                    if(wifiConnected) { showWifiDialog(); } //display info dialog
                    else { //call can be established
                        Intent toJoinActivity=new Intent(voicecallhome.this, vcalljoin.class); //go to call joining activity
                        startActivity(toJoinActivity); //start the activity for joining a call
                    }
                }
            }
        });
        super.onResume();
    }
}
