/*
 * Runs a voice call with the creator and the caller in one Robolectric process over loopback. The
 * creator screen is opened and its sockets awaited, and the join screen is stepped through
 * discovery by repeated pollPeers calls. The test drives the creator's countdown by hand through
 * updateCountdown. Sound gives each side's microphone a distinct byte and waits to hear it on the
 * other side's track. Teardown is checked by waiting until fixed UDP ports are unbound and the
 * caller has left its group.
 */
package com.draderen.wificalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioRecord;
import android.media.AudioTrack;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;

/** Jobs 6 and 7: a voice call, both sides in one process on loopback. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {
    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void phoneWithoutNetworkHelpSeen() {
        AppHost.helpSeen("walkihelp");
    }

    private vcallcreate create() {
        vcallcreate create = host.open(host.home(R.id.voicecall, voicecallhome.class), R.id.create, vcallcreate.class);
        // Before any caller arrives, waittxt shows waitforcon, and both sockets must exist before
        // a test goes on.
        assertEquals(create.getString(R.string.waitforcon), AppHost.text(create, R.id.waittxt));
        AppHost.made(create, "controlSocket");
        AppHost.made(create, "audioInSocket");
        return create;
    }

    @Test
    public void callCarriesBothVoicesUntilEnded() throws Exception {
        vcallcreate create = create();
        // One tick shows 99 on the countdown.
        create.updateCountdown();
        assertEquals("99", AppHost.text(create, R.id.countdown));

        vcalljoin join = host.open(host.home(R.id.voicecall, voicecallhome.class), R.id.join, vcalljoin.class);
        // pollPeers steps like the other join screens: first the search, then the list once the
        // looper runs, then a connect after a pick.
        join.pollPeers();
        AppHost.idle();
        join.pollPeers();
        AppHost.idle();
        AlertDialog devices = AppHost.list();
        assertEquals("Phone 1", AppHost.item(devices, 0));
        shadowOf(devices).clickOnItem(0);
        join.pollPeers();
        // The creator's countdown field reaching 0 marks the caller's heartbeat; the next
        // updateCountdown then shows connected followed by the loopback host name.
        AppHost.await("the caller's heartbeat on the creator", () -> create.countdown.get() == 0);
        create.updateCountdown();
        String peer = InetAddress.getLoopbackAddress().getHostName();
        assertEquals(create.getString(R.string.connected) + " " + peer, AppHost.text(create, R.id.waittxt));
        assertTrue(AppHost.shown(create.findViewById(R.id.endcall)));
        assertTrue(AppHost.shown(join.findViewById(R.id.endcall)));
        assertEquals("Phone 1", AppHost.text(join, R.id.search));

        Sound sound = new Sound();
        // Each side's recorder gets its own byte, so a sample heard on a given track shows which
        // side sent it.
        sound.speak(AppHost.<AudioRecord>made(create, "recorder"), (byte) 0x21);
        sound.speak(AppHost.<AudioRecord>made(join, "audioRecord"), (byte) 0x42);
        sound.await("the creator's voice on the caller's speaker", (byte) 0x21, AppHost.made(join, "audioTrack"));
        sound.await("the caller's voice on the creator's speaker", (byte) 0x42, (AudioTrack) AppHost.made(create, "player"));

        create.findViewById(R.id.endcall).performClick();
        assertTrue(create.isFinishing());
        // Ending the call on the creator must release both of its UDP ports, which are polled
        // through bound().
        AppHost.await("the creator's ports free", () -> !AppHost.bound(8614) && !AppHost.bound(8374));
        join.findViewById(R.id.endcall).performClick();
        assertTrue(join.isFinishing());
        assertNull("the caller left the group", AppHost.group(join));
        // Ending on the caller must take it out of its group and free the caller's own two ports.
        AppHost.await("the caller's ports free", () -> !AppHost.bound(8473) && !AppHost.bound(9473));
    }

    @Test
    public void refreshSearchesAgainAfterAFailedDiscoveryAndAFailedConnect() {
        vcallcreate create = create();
        vcalljoin join = host.open(host.home(R.id.voicecall, voicecallhome.class), R.id.join, vcalljoin.class);
        host.failuresLeaveRefreshWorking(join, join::pollPeers, R.id.search, R.string.searchfodev, create);
    }

    @Test
    public void countdownRunningOutWithNoCallerShowsNotConnected() {
        vcallcreate create = create();
        // Ticks 0 to 100, 101 in all, run the countdown out with no caller, leaving ntconnected
        // shown and the end-call button hidden.
        for (int tick = 0; tick <= 100; tick++) create.updateCountdown();
        assertEquals(create.getString(R.string.ntconnected), AppHost.text(create, R.id.waittxt));
        assertFalse(AppHost.shown(create.findViewById(R.id.endcall)));
    }

    @Test
    public void backBeforeAConnectionEndsTheScreen() {
        vcallcreate create = create();
        // Back pressed while still waiting must finish the screen and free the creator's two
        // ports.
        create.onBackPressed();
        assertTrue(create.isFinishing());
        AppHost.await("the ports free", () -> !AppHost.bound(8614) && !AppHost.bound(8374));
    }
}
