/*
 * Checks the three feature home screens reached from the launcher. It covers their one-time help
 * dialog, Wi-Fi being turned on for a session and off again once every screen closes, the screens
 * each home opens, and the prompts shown when a network is already connected. Each test begins on
 * a tablet with Wi-Fi disabled and no mobile network info at all. Dialogs are found through
 * ShadowAlertDialog's latest dialog, so a test resets it whenever a new dialog must be told from
 * an old one.
 */
package com.draderen.wificalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 2, 5 and 8: the walkie-talkie, voice call and CCTV home screens, on a tablet with no mobile radio. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {
    @Rule
    public final AppHost host = new AppHost();
    /**
     * This is the application's Wi-Fi service, whose enabled state the tests check before and
     * after a session.
     */
    private final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.WIFI_SERVICE);

    @Before
    public void tabletWithWifiOffAndNoNetwork() {
        // Both network types are first set to disconnected; the next step removes the mobile
        // entry, so code asking for mobile network info gets null, as on a device with no mobile
        // radio.
        AppHost.network(false, false);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // Wi-Fi starts off, so a test can see a home turn it on and closing all screens turn it
        // off again.
        wifi.setWifiEnabled(false);
    }

    private static AlertDialog dialogSaying(Activity screen, int message) {
        // Only the newest dialog counts; it must be showing and carry exactly the given message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(screen.getString(message), shadowOf(dialog).getMessage());
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The looper is idled after the click so that work posted by the button's handler has run
        // before the caller checks results.
        AppHost.idle();
    }

    /** Help until "don't show again"; Wi-Fi on for the session and off again after it. */
    private <T extends Activity> T checkHelpAndWifi(int launcherButton, Class<T> type, int help, String flag) {
        T home = host.home(launcherButton, type);
        // Opening the home alone must enable Wi-Fi.
        assertTrue("Wi-Fi is turned on for the session", wifi.isWifiEnabled());
        // The negative button is the "don't show again" choice and must store 1 under the flag in
        // the "metal" preferences.
        press(dialogSaying(home, help), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, home.getSharedPreferences("metal", Context.MODE_PRIVATE).getInt(flag, 0));
        host.closeAll();
        assertFalse("Wi-Fi is off again, as it was", wifi.isWifiEnabled());

        // Clears the remembered dialog, so the null check below sees only dialogs shown by the
        // second launch.
        ShadowAlertDialog.reset();
        T again = host.home(launcherButton, type);
        assertNull("the help stays away", ShadowAlertDialog.getLatestAlertDialog());
        return again;
    }

    @Test
    public void walkieTalkieHomeOpensCreateAndJoin() {
        walkihome home = checkHelpAndWifi(R.id.walkitalki, walkihome.class, R.string.walkihelp, "walkihelp");
        walkicreate create = host.open(home, R.id.create, walkicreate.class);
        // The create screen is closed only after its worker has made its listening socket, so the
        // close tears down a screen that is running.
        AppHost.made(create, "peerListenSocket");
        host.close(create);
        host.close(host.open(home, R.id.join, walkijoin.class));
    }

    @Test
    public void voiceCallHomeOpensCreateAndJoin() {
        voicecallhome home = checkHelpAndWifi(R.id.voicecall, voicecallhome.class, R.string.vcallhelp, "walkihelp");
        vcallcreate create = host.open(home, R.id.create, vcallcreate.class);
        AppHost.made(create, "controlSocket");
        AppHost.made(create, "audioInSocket");
        host.close(create);
        host.close(host.open(home, R.id.join, vcalljoin.class));
    }

    @Test
    public void cctvHomeOpensTheServerAndEachCameraSlot() {
        cctvhome home = checkHelpAndWifi(R.id.cctv, cctvhome.class, R.string.cctvhelp, "cctvhelp");
        cctvserver server = host.open(home, R.id.create, cctvserver.class);
        for (String socket : new String[] {"socketA", "socketB", "socketC", "socketD"}) AppHost.made(server, socket);
        host.close(server);
        int[] slots = {R.id.cama, R.id.camb, R.id.camc, R.id.camd};
        // Slots run from 1 to 4 while the id array starts at 0; each camera opened must leave
        // cctvhome.selectedCamera set to its own slot number.
        for (int slot = 1; slot <= 4; slot++) {
            cctvcamera camera = host.open(home, slots[slot - 1], cctvcamera.class);
            assertEquals(slot, cctvhome.selectedCamera);
            host.close(camera);
        }
    }

    @Test
    public void createScreensLeftBeforeTheirGroupIsUpLeaveNoGroup() {
        // Each home comes from a fresh launcher; its create screen is destroyed before the radio
        // answers, and afterwards no peers may be on the air.
        AppHost.leaveBeforeTheGroupIsUp(host.home(R.id.walkitalki, walkihome.class), walkicreate.class);
        AppHost.leaveBeforeTheGroupIsUp(host.home(R.id.voicecall, voicecallhome.class), vcallcreate.class);
        AppHost.leaveBeforeTheGroupIsUp(host.home(R.id.cctv, cctvhome.class), cctvserver.class);
    }

    /** Mobile data brings the roaming prompt, a Wi-Fi network the Wi-Fi prompt, each in place of the screen. */
    private void checkNetworkPrompts(int launcherButton, Class<? extends Activity> type, int[] buttons) {
        Activity home = host.home(launcherButton, type);
        for (int button : buttons) {
            // With both mobile data and Wi-Fi connected, the mobile-data prompt comes first, and
            // its positive button must start the data roaming settings.
            AppHost.network(true, true);
            home.findViewById(button).performClick();
            press(dialogSaying(home, R.string.trnmdata), DialogInterface.BUTTON_POSITIVE);
            // getNextStartedActivity removes the Intent it returns, so each check sees only the
            // Intent that its own prompt fired.
            assertEquals("android.settings.DATA_ROAMING_SETTINGS", shadowOf(home).getNextStartedActivity().getAction());

            // With only Wi-Fi connected, the Wi-Fi prompt appears instead, and its positive button
            // opens the Wi-Fi settings.
            AppHost.network(false, true);
            home.findViewById(button).performClick();
            press(dialogSaying(home, R.string.trnofwifi), DialogInterface.BUTTON_POSITIVE);
            assertEquals("android.settings.WIFI_SETTINGS", shadowOf(home).getNextStartedActivity().getAction());
        }
        // The loop's last pass left Wi-Fi as the only network, so the first button shows the Wi-Fi
        // prompt again; Cancel there must finish the home itself.
        home.findViewById(buttons[0]).performClick();
        press(dialogSaying(home, R.string.trnofwifi), DialogInterface.BUTTON_NEGATIVE);
        assertTrue("Cancel closes the screen", home.isFinishing());
    }

    @Test
    public void walkieTalkieHomePromptsForNetworks() {
        checkNetworkPrompts(R.id.walkitalki, walkihome.class, new int[] {R.id.create, R.id.join});
    }

    @Test
    public void voiceCallHomePromptsForNetworks() {
        checkNetworkPrompts(R.id.voicecall, voicecallhome.class, new int[] {R.id.create, R.id.join});
    }

    @Test
    public void cctvHomePromptsForNetworks() {
        // The CCTV home is checked on its create button and on all four camera slots.
        checkNetworkPrompts(R.id.cctv, cctvhome.class, new int[] {R.id.create, R.id.cama, R.id.camb, R.id.camc, R.id.camd});
    }
}
