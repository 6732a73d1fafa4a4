/*
 * Runs a walkie-talkie session with the creator and the joiner in one Robolectric process over
 * loopback. The join screen is stepped through discovery by repeated runDiscoveryStep calls, and
 * the creator's readiness is driven by hand through tick. Talking is simulated by touch events on
 * each side's hold-to-talk button, while Sound sets the sample that the shared microphone returns
 * and waits to hear it played. Further tests cover a failed group creation and discovery that
 * fails or finds nothing.
 */
package com.draderen.wificalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiP2pManager;

/** Jobs 3 and 4: a walkie-talkie session, both sides in one process on loopback. */
@RunWith(RobolectricTestRunner.class)
public class WalkieTalkieTest {
    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void phoneWithoutNetworkHelpSeen() {
        AppHost.helpSeen("walkihelp");
    }

    static void hold(View button, boolean down) {
        // Down and up events carry the current uptime as both the down time and the event time, at
        // (1, 1) inside the view; recycle returns the event to MotionEvent's pool after dispatch.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 1, 1, 0);
        button.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void sessionCarriesTheCreatorsVoiceToTheJoinerAndBack() {
        walkicreate create = host.open(host.home(R.id.walkitalki, walkihome.class), R.id.create, walkicreate.class);
        assertEquals(create.getString(R.string.waitforcon), AppHost.text(create, R.id.waittxt));
        // peerListenSocket must exist before the joiner is opened.
        AppHost.made(create, "peerListenSocket");

        walkijoin join = host.open(host.home(R.id.walkitalki, walkihome.class), R.id.join, walkijoin.class);
        join.runDiscoveryStep();
        AppHost.idle();
        join.runDiscoveryStep();
        AppHost.idle();
        AlertDialog devices = AppHost.list();
        // The list must hold exactly one entry, the creator's group.
        assertEquals(1, devices.getListView().getCount());
        assertEquals("Phone 1", AppHost.item(devices, 0));
        shadowOf(devices).clickOnItem(0);
        join.runDiscoveryStep();
        // join.stopPing reaching 1 marks a connected joiner whose ping was answered; after that
        // its talk button is enabled and Refresh is hidden.
        AppHost.await("the joiner connected and its ping answered", () -> join.stopPing.get() == 1);
        View joinTalk = join.findViewById(R.id.hldtalk);
        assertTrue(joinTalk.isEnabled() && AppHost.shown(joinTalk));
        assertFalse(AppHost.shown(join.findViewById(R.id.refresh)));

        View createTalk = create.findViewById(R.id.hldtalk);
        // The creator's talk button stays disabled until tick has run 61 times, from 0 to 60.
        assertFalse(createTalk.isEnabled());
        for (int tick = 0; tick <= 60; tick++) create.tick();
        assertTrue(createTalk.isEnabled() && AppHost.shown(createTalk));

        Sound sound = new Sound();
        // Both sides read the same microphone source, so the sample value is switched before each
        // side talks, and a null track accepts any speaker.
        sound.speak((byte) 0x21);
        hold(createTalk, true);
        sound.await("the creator's voice on the joiner's speaker", (byte) 0x21, null);
        hold(createTalk, false);

        sound.speak((byte) 0x42);
        hold(joinTalk, true);
        sound.await("the joiner's voice on the creator's speaker", (byte) 0x42, null);
        hold(joinTalk, false);
        // With both buttons released, no speaker may play anything.
        sound.assertSilence("nobody talks");

        host.close(join);
        // Closing the join screen must take the joiner out of its group.
        assertNull("the joiner left the group", AppHost.group(join));
    }

    @Test
    public void failedGroupCreationShowsFailureAndRetry() {
        walkihome home = host.home(R.id.walkitalki, walkihome.class);
        ShadowWifiP2pManager radio = Shadow.extract(home.getSystemService(Context.WIFI_P2P_SERVICE));
        // The shadow radio fails its next action with BUSY, and that action is the group creation
        // the create screen starts when it opens.
        radio.setNextActionFailure(WifiP2pManager.BUSY);
        walkicreate create = host.open(home, R.id.create, walkicreate.class);
        // A failed creation shows failcregrp in red, reappg in the countdown view, and a disabled
        // talk button.
        assertEquals(create.getString(R.string.failcregrp), AppHost.text(create, R.id.waittxt));
        assertEquals(Color.RED, ((TextView) create.findViewById(R.id.waittxt)).getCurrentTextColor());
        assertEquals(create.getString(R.string.reappg), AppHost.text(create, R.id.countdown));
        assertFalse(create.findViewById(R.id.hldtalk).isEnabled());
    }

    @Test
    public void refreshSearchesAgainAfterAFailedDiscoveryAndAFailedConnect() {
        walkicreate create = host.open(host.home(R.id.walkitalki, walkihome.class), R.id.create, walkicreate.class);
        walkijoin join = host.open(host.home(R.id.walkitalki, walkihome.class), R.id.join, walkijoin.class);
        // Runs the same failure-and-Refresh sequence as the other join screens, with the
        // walkie-talkie's status view and its searching text.
        host.failuresLeaveRefreshWorking(join, join::runDiscoveryStep, R.id.search, R.string.searchfodev, create);
    }

    @Test
    public void discoveryWithNoGroupListsNoDevicesAndRefreshSearchesAgain() {
        walkijoin join = host.open(host.home(R.id.walkitalki, walkihome.class), R.id.join, walkijoin.class);
        TextView status = join.findViewById(R.id.search);
        join.runDiscoveryStep();
        AppHost.idle();
        assertEquals(join.getString(R.string.searchfodev), status.getText().toString());
        join.runDiscoveryStep();
        AppHost.idle();
        AlertDialog devices = AppHost.list();
        // With no group, the list shows one placeholder nodevfou entry; picking it must leave
        // connected at 0 and the status unchanged.
        assertEquals(join.getString(R.string.nodevfou), AppHost.item(devices, 0));
        shadowOf(devices).clickOnItem(0);
        join.runDiscoveryStep();
        AppHost.idle();
        assertEquals("picking it connects nothing", 0, join.connected.get());
        assertEquals(join.getString(R.string.nodevfou), status.getText().toString());

        AppHost.refreshSearches(join, join::runDiscoveryStep, R.id.search, R.string.searchfodev);
        join.runDiscoveryStep();
        AppHost.idle();
        assertEquals(join.getString(R.string.nodevfou), AppHost.item(AppHost.list(), 0));
    }
}
