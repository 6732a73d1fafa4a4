/*
 * Drives the launcher activity under Robolectric and checks how its three buttons gate navigation
 * on stored counters. A first tap starts no activity, since the interstitial takes its place.
 * Later taps start each feature's home screen and add one to the rating store's count. Once that
 * count exceeds three, the rating prompt takes the tap instead. Its negative button puts the count
 * back to -50. Its positive button records a click in a second store and fires a market view
 * Intent, after which the prompt no longer appears.
 */
package com.draderen.wificalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the launcher's three buttons, gated by the rating prompt and the interstitial. */
@RunWith(RobolectricTestRunner.class)
public class WificallsTest {
    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void phoneWithoutNetwork() {
        // Runs before each test, so every case starts from the same network state handed to
        // AppHost.
        AppHost.network(false, false);
    }

    private static SharedPreferences prefs(String name) {
        // Reads the app's private preferences file by name, the store the launcher keeps its
        // counters in, so tests can seed the counters before launch and check them afterwards.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void eachButtonOpensItsHomeScreenAfterTheInterstitialWasShownOnce() {
        Wificalls launcher = host.launch();
        launcher.findViewById(R.id.walkitalki).performClick();
        assertNull("the interstitial is shown in place of the first navigation",
                shadowOf(launcher).getNextStartedActivity());

        host.close(host.open(launcher, R.id.walkitalki, walkihome.class));
        host.close(host.open(launcher, R.id.voicecall, voicecallhome.class));
        host.close(host.open(launcher, R.id.cctv, cctvhome.class));
        host.close(launcher);
        // There are four taps in all, but only the three that navigated are counted, so the count
        // is 3, not 4.
        assertEquals("navigations are counted", 3, prefs("rating").getInt("counting", 0));
    }

    @Test
    public void ratingPromptAfterMoreThanThreeNavigationsNoPutsTheCountBack() {
        // Four is above the threshold of three, so the next tap shows the prompt instead of
        // navigating.
        prefs("rating").edit().putInt("counting", 4).commit();
        Wificalls launcher = host.launch();
        launcher.findViewById(R.id.cctv).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertEquals(launcher.getString(R.string.plzrate), shadowOf(prompt).getMessage());
        assertNull(shadowOf(launcher).getNextStartedActivity());

        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the main looper's queued work so the click's effects are in place before the stored
        // count is read.
        AppHost.idle();
        assertEquals(-50, prefs("rating").getInt("counting", 0));
        assertFalse(prompt.isShowing());
        host.leaveAndReturn(launcher);
        assertEquals("leaving keeps the count put back", -50, prefs("rating").getInt("counting", 0));
        // the prompt took the place of the interstitial: the next tap navigates
        host.close(host.open(launcher, R.id.cctv, cctvhome.class));
    }

    @Test
    public void rateNowStoresClickedAndOpensTheMarket() {
        // Seeded far above three, so this first tap is taken by the prompt rather than by the
        // interstitial.
        prefs("rating").edit().putInt("counting", 10).commit();
        Wificalls launcher = host.launch();
        launcher.findViewById(R.id.voicecall).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        assertEquals(1, prefs("metal").getInt("clicked", 0));
        Intent market = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.draderen.wificalling&hl=en", market.getDataString());
        // with clicked stored the prompt stays away, however high the count
        host.close(host.open(launcher, R.id.voicecall, voicecallhome.class));
        // The count started at 10 and the navigation raised it further, yet no prompt blocked that
        // tap.
        assertTrue(prefs("rating").getInt("counting", 0) > 3);
    }
}
