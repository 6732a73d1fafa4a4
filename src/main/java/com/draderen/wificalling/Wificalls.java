/*
 * Main menu screen whose three buttons open the walkie-talkie, voice call and CCTV screens, gated
 * by a rating prompt and an interstitial ad. onCreate loads the banner, the interstitial, string
 * labels and two preference files, and onResume attaches the click listeners. Each click re-reads
 * the stored "clicked" and "counting" values, then either shows the rating dialog, shows the
 * interstitial, or navigates and increments counting. onPause writes counting back, which is how
 * each navigation's increment is kept.
 */
package com.draderen.wificalling;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.a.d;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;

public class Wificalls extends d {

    private Button walkitalkiButton;
    private Button voicecallButton;
    private Button cctvButton;
    private String ratingMessage , rateNowLabel , noLabel , cancelLabel , dataOnText , okLabel;
    private SharedPreferences metalPrefs;
    /**
     * Becomes 1 once the user picks "rate now" in the dialog; from then on the rating branch never
     * fires.
     */
    private int clicked;
    /**
     * Navigation counter stored under "counting"; the dialog is offered while it exceeds 3.
     */
    private int counting;
    /**
     * Set to 1 after the interstitial is shown, so it appears at most once per activity instance.
     * The click that shows it does not navigate, but the next one does.
     */
    private int adShown = 0;
    /**
     * Set to 1 when the rating dialog is shown and reset only in onCreate, so after a prompt this
     * instance skips the interstitial.
     */
    private int ratingShown = 0;
    private SharedPreferences ratingPrefs;
    private SharedPreferences.Editor countingEditor;
    private SharedPreferences.Editor clickedEditor;
    private com.google.android.gms.ads.g interstitialAd;

    /**
     * The dialog cannot be cancelled, so the user must pick one of its buttons; the ratingalert
     * layout is used as its custom view.
     */
    public void showRatingDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(ratingMessage);
        builder.setCancelable(false);

        builder.setPositiveButton(rateNowLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // commit writes synchronously before the store opens, so the next click reads 1
                // and no longer prompts.
                clickedEditor = metalPrefs.edit();
                clickedEditor.putInt("clicked", 1);
                clickedEditor.commit();
                Intent marketFeedback = new Intent(Intent.ACTION_VIEW);
                marketFeedback.setData(Uri.parse("market://details?id=com.draderen.wificalling&hl=en"));
                startActivity(marketFeedback);
                dialog.cancel();

            }
        });
        builder.setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                countingEditor = ratingPrefs.edit();
                // Declining resets the counter to -50, so the prompt returns only after 54 more
                // navigations push it above 3 again. The field is reset too, so onPause does not
                // write the old count back.
                counting = -50;
                countingEditor.putInt("counting" , -50);
                countingEditor.commit();
                dialog.cancel();

            }
        });

        AlertDialog dialog = builder.create();
        LayoutInflater inflater = getLayoutInflater();
        dialog.setView(inflater.inflate(R.layout.ratingalert , null));
        dialog.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g().a(true);
        g().a(R.mipmap.ic_launcher);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.activity_wificalls);

        AdView mAdView = findViewById(R.id.adview);
        AdRequest adRequest1 = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest1);

        interstitialAd = new com.google.android.gms.ads.g(this);
        interstitialAd.a("ca-app-pub-3588881591759614/1761292481");

        ratingMessage = getString(R.string.plzrate);
        rateNowLabel = getString(R.string.ratenow);
        noLabel = getString(R.string.no);
        dataOnText = getString(R.string.trnmdataon);
        okLabel = getString(R.string.ok);
        cancelLabel = getString(R.string.cancels);

        // The rated flag lives in "metal" and the counter lives in "rating"; missing keys default
        // to 0.
        metalPrefs = getSharedPreferences("metal" , MODE_PRIVATE);
        ratingPrefs = getSharedPreferences("rating" , MODE_PRIVATE);

        clicked = metalPrefs.getInt("clicked" , 0);
        counting = ratingPrefs.getInt("counting" , 0);

        walkitalkiButton = findViewById(R.id.walkitalki);
        voicecallButton = findViewById(R.id.voicecall);
        cctvButton = findViewById(R.id.cctv);

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.a(adRequest);
        ratingShown = 0;
    }

    @Override
    protected void onDestroy(){
        adShown = 0;
        finish();
        super.onDestroy();
    }

    @Override
    protected void onPause(){
        // Starting another activity pauses this one, so the increment made by a click is stored
        // here before the next click re-reads it.
        countingEditor = ratingPrefs.edit();
        countingEditor.putInt("counting" , counting);
        countingEditor.commit();
        super.onPause();
    }

    @Override
    protected void onResume(){
        walkitalkiButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Re-reading both values on each click picks up the dialog's writes: after "rate
                // now", clicked reads 1, and after declining, counting reads -50.
                clicked = metalPrefs.getInt("clicked" , 0);
                counting = ratingPrefs.getInt("counting" , 0);
                    // Example: with a stored counting of 4 and clicked 0, the click shows the
                    // dialog and does not navigate. With counting 3 the click falls through, and
                    // if no ad is shown it navigates; counting becomes 4, is saved on pause, and
                    // the next click prompts.
                    if(clicked == 0 && counting > 3){
                        ratingShown = 1;
                        showRatingDialog();
                    }
                    else if(adShown == 0 && interstitialAd.a() && ratingShown == 0){
                        interstitialAd.b();
                        adShown = 1;
                    }else{
                        counting++;
                        Animation anim1 = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.abc_fade_in);
                        walkitalkiButton.startAnimation(anim1);
                        anim1.setDuration(900);
                        Intent intent1 = new Intent(Wificalls.this, walkihome.class);
                        startActivity(intent1);
                    }
            }
        });


        // Follows the same three-way decision as the walkie-talkie button and ends in the voice
        // call screen.
        voicecallButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                clicked = metalPrefs.getInt("clicked" , 0);
                counting = ratingPrefs.getInt("counting" , 0);
                if(clicked == 0 && counting > 3){
                    ratingShown = 1;
                    showRatingDialog();
                }
                else if(adShown == 0 && interstitialAd.a() && ratingShown == 0){
                    interstitialAd.b();
                    adShown = 1;
                }else{
                    counting++;
                    Animation anim2 = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.abc_fade_in);
                    voicecallButton.startAnimation(anim2);
                    anim2.setDuration(900);
                    Intent intent2 = new Intent(Wificalls.this, voicecallhome.class);
                    startActivity(intent2);
                }
            }
        });

        // Follows the same decision again and ends in the CCTV screen; all three buttons share one
        // counter, so navigations from any of them move toward the prompt.
        cctvButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                clicked = metalPrefs.getInt("clicked" , 0);
                counting = ratingPrefs.getInt("counting" , 0);

                if(clicked == 0 && counting > 3){
                    ratingShown = 1;
                    showRatingDialog();
                }
                else if(adShown == 0 && interstitialAd.a() && ratingShown == 0){
                    interstitialAd.b();
                    adShown = 1;
                }else{
                    counting++;
                    Animation anim1 = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.abc_fade_in);
                    cctvButton.startAnimation(anim1);
                    anim1.setDuration(900);
                    Intent intent3 = new Intent(Wificalls.this, cctvhome.class);
                    startActivity(intent3);
                }
            }
        });

        super.onResume();
    }



}
