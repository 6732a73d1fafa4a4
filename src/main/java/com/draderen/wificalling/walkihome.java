/*
 * Home screen that opens the create or join screen only while neither a mobile data nor a Wi-Fi
 * network is connected, and otherwise offers the matching system settings screen. onCreate turns
 * the Wi-Fi radio on if it was off and records that, so onDestroy can turn it back off, and
 * onResume turns it on again after a pause. A help dialog is shown at each launch until the user
 * picks its negative button, which stores a flag in shared preferences. The Wi-Fi manager is kept
 * in a public static field that the join screen also reads.
 */
package com.draderen.wificalling;

import android.app.AlertDialog;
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

public class walkihome extends d
{

    private Button createButton;
    private Button joinButton;
    private ConnectivityManager connectivityManager;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * 1 when the Wi-Fi radio was already on in onCreate; onDestroy turns the radio off only while
     * this is 0, so a radio the user had on is left on.
     */
    private int wifiWasEnabled = 0;
    /**
     * Set to 1 by onPause and never cleared here, so after the first pause every resume turns the
     * radio back on if it is off.
     */
    private int paused = 0;
    private String helpMessage;
    private String helpOkText;
    private String helpDismissText;
    private String roamingMessage;
    private String okText;
    private String cancelText;
    private String wifiMessage;
    private boolean mobileConnected;
    private boolean wifiConnected;
    /**
     * Assigned in onCreate and read by walkijoin through the class name, so it is null until this
     * screen has been created.
     */
    public static WifiManager wifiManager;

    /**
     * Not cancelable, so the user must choose: OK opens the system data roaming settings screen,
     * Cancel closes this screen.
     */
    public void showRoamingDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(roamingMessage)
                .setCancelable(false);
        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent("android.settings.DATA_ROAMING_SETTINGS");
                startActivity(i);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });
        AlertDialog roamingwarn = builder.create();
        roamingwarn.show();


    }

    /**
     * Same shape as the roaming dialog, but OK opens the system Wi-Fi settings screen instead.
     */
    public void showWifiDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(wifiMessage)
                .setCancelable(false);
        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent("android.settings.WIFI_SETTINGS");
                startActivity(i);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });
        AlertDialog roamingwarn = builder.create();
        roamingwarn.show();


    }

    /**
     * Unlike the network dialogs this one can be cancelled; the positive button only closes it, so
     * the dialog returns on the next launch.
     */
    public void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(helpMessage);
        builder.setCancelable(true);
        builder.setPositiveButton(helpOkText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setNegativeButton(helpDismissText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Stores walkihelp = 1, the value the check at the end of onCreate reads; commit
                // writes synchronously before the dialog closes.
                prefsEditor = prefs.edit();
                prefsEditor.putInt("walkihelp", 1);
                prefsEditor.commit();
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        // The inflated layout is set on the built dialog as its custom view and is shown together
        // with the message.
        alert.setView(getLayoutInflater().inflate(R.layout.walkialert, null));
        alert.show();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g().a(true);
        g().a(R.drawable.walkiicon);
        // Keeps a fixed orientation regardless of how the device is held.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.activity_walkihome);
        AdView adView = this.findViewById(R.id.adview);
        AdRequest adreq = new AdRequest.Builder().build();
        adView.loadAd(adreq);
        helpMessage = getString(R.string.walkihelp);
        helpOkText = getString(R.string.ok);
        helpDismissText = getString(R.string.dntshag);
        roamingMessage = getString(R.string.trnmdata);
        okText = getString(R.string.ok);
        cancelText = getString(R.string.cancels);
        wifiMessage = getString(R.string.trnofwifi);

        // Private preferences file; in this code it holds only the walkihelp flag.
        prefs = getSharedPreferences("metal", MODE_PRIVATE);

        createButton = findViewById(R.id.create);
        joinButton = findViewById(R.id.join);

        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        // Turns the radio on if needed; wifiWasEnabled then stays 0, which tells onDestroy that
        // this screen enabled it.
        if (wifiManager.isWifiEnabled()) wifiWasEnabled = 1;
        else wifiManager.setWifiEnabled(true);

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // A missing key reads as 0, so the help dialog shows on the first launch and every later
        // one until it is dismissed with its negative button.
        if(prefs.getInt("walkihelp", 0) == 0)
            showHelpDialog();


    }


    @Override
    protected void onDestroy()
    {
        // Turns the radio off only when this screen turned it on and it is still on.
        if( (wifiWasEnabled == 0) && wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
        finish();
        super.onDestroy();
    }

    @Override
    protected void onPause(){

        paused = 1;

        super.onPause();
    }



    @Override
    protected void onResume()
    {
        // If the radio was turned off while this screen was paused, it is turned on again on
        // return.
        if((paused == 1) && (!wifiManager.isWifiEnabled())) {
            wifiManager.setWifiEnabled(true);
        }

        // Listeners are set on every resume, each replacing the previous one.
        createButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Mobile is checked before Wi-Fi, so with both connected only the roaming dialog
                // is shown. getNetworkInfo returns null for mobile on a device without a mobile
                // radio, which counts as not connected.
                NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                mobileConnected = mobileInfo != null && mobileInfo.isConnected();
                wifiConnected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();

                if(mobileConnected)
                    showRoamingDialog();

                else if(wifiConnected)
                    showWifiDialog();

                else{
                    // Reached only when neither a mobile nor a Wi-Fi network is connected.
                    Intent i = new Intent(walkihome.this, walkicreate.class);
                    startActivity(i);
                }

            }
        });

        // Same checks in the same order as the create button; only the target screen differs.
        joinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                mobileConnected = mobileInfo != null && mobileInfo.isConnected();
                wifiConnected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();

                if(mobileConnected)
                    showRoamingDialog();

                else if(wifiConnected)
                    showWifiDialog();

                else {
                    Intent i = new Intent(walkihome.this, walkijoin.class);
                    startActivity(i);
                }

            }
        });




        super.onResume();
    }




}
