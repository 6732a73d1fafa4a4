package com.draderen.wificalling;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Starts the app's screens as Android does and takes each through pause and destroy, the last
 * ones when the test ends.
 */
class AppHost extends ExternalResource {
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> paused = new HashSet<>();

    @Override
    protected void after() {
        closeAll();
        Sound.reset();
    }

    /** A phone with no network whose user has already dismissed the help for good. */
    static void helpSeen(String flag) {
        network(false, false);
        RuntimeEnvironment.getApplication().getSharedPreferences("metal", Context.MODE_PRIVATE)
                .edit().putInt(flag, 1).commit();
    }

    /** The phone's network: mobile data and a Wi-Fi network, each connected or not. */
    static void network(boolean mobile, boolean wifi) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, mobile));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, wifi));
    }

    private static NetworkInfo info(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
    }

    /** Launches the launcher activity from the launcher's Intent. */
    Wificalls launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Wificalls.class.getName());
        return start(Wificalls.class, main);
    }

    /**
     * Taps a view of the screen and starts the screen built from the Intent that the tap fired;
     * the screen tapped is paused meanwhile.
     */
    <T extends Activity> T open(Activity from, int viewId, Class<T> expected) {
        from.findViewById(viewId).performClick();
        idle();
        Intent fired = shadowOf(from).getNextStartedActivity();
        if (fired == null) throw new AssertionError("no screen was started");
        if (!expected.getName().equals(fired.getComponent().getClassName())) {
            throw new AssertionError("started " + fired.getComponent().getClassName());
        }
        paused.add(controller(from).pause());
        return start(expected, fired);
    }

    private ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == activity) return controller;
        }
        throw new AssertionError(activity + " is not open");
    }

    /** Launches the launcher and opens a feature's home screen from it, past the interstitial. */
    <T extends Activity> T home(int buttonId, Class<T> type) {
        Wificalls launcher = launch();
        launcher.findViewById(buttonId).performClick();
        return open(launcher, buttonId, type);
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** The user leaves the screen for a moment and comes back to it. */
    void leaveAndReturn(Activity activity) {
        controller(activity).pause().resume();
        idle();
    }

    /**
     * Taps the home's create button and leaves the screen that it opens before the radio answers
     * its group creation, which waits on the main looper (setup() would run it first); the answer
     * must then leave no group on the air.
     */
    static void leaveBeforeTheGroupIsUp(Activity home, Class<? extends Activity> type) {
        home.findViewById(R.id.create).performClick();
        idle();
        Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).create().start().resume().pause().stop().destroy();
        idle();
        WifiP2pManager radio = (WifiP2pManager) home.getSystemService(Context.WIFI_P2P_SERVICE);
        List<WifiP2pDevice> onAir = new ArrayList<>();
        radio.requestPeers(radio.initialize(home, Looper.getMainLooper(), null), peers -> onAir.addAll(peers.getDeviceList()));
        idle();
        assertEquals("groups on the air", 0, onAir.size());
    }

    /** The Wi-Fi Direct group that the screen's channel is in, or null. */
    static WifiP2pGroup group(Activity screen) {
        WifiP2pManager radio = (WifiP2pManager) screen.getSystemService(Context.WIFI_P2P_SERVICE);
        WifiP2pGroup[] group = new WifiP2pGroup[1];
        radio.requestGroupInfo(ReflectionHelpers.getField(screen, "p2pChannel"), info -> group[0] = info);
        idle();
        return group[0];
    }

    /**
     * A join screen's discovery fails while Wi-Fi is off; with Wi-Fi on, Refresh lets the next
     * step search again. Then the group that it lists goes away before it is picked, so the connect
     * fails, and Refresh again lets the next step search.
     */
    void failuresLeaveRefreshWorking(Activity join, Runnable step, int status, int searching, Activity group) {
        WifiManager wifi = (WifiManager) join.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        step.run();
        idle();
        assertEquals("error \n" + join.getString(R.string.reappg), text(join, status));
        wifi.setWifiEnabled(true);
        refreshSearches(join, step, status, searching);
        step.run();
        idle();
        AlertDialog devices = list();
        close(group);
        shadowOf(devices).clickOnItem(0);
        step.run();
        idle();
        assertEquals("error \n" + join.getString(R.string.reappg), text(join, status));
        refreshSearches(join, step, status, searching);
    }

    /** Refresh shows its text, and the next step searches again. */
    static void refreshSearches(Activity join, Runnable step, int status, int searching) {
        join.findViewById(R.id.refresh).performClick();
        assertEquals(join.getString(R.string.refresh), text(join, status));
        ShadowAlertDialog.reset();
        step.run();
        idle();
        assertEquals(join.getString(searching), text(join, status));
    }

    /** Pauses and destroys the screen, and resumes the one below it. */
    void close(Activity activity) {
        ActivityController<? extends Activity> controller = controller(activity);
        boolean top = controller == started.get(started.size() - 1);
        started.remove(controller);
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        ActivityController<? extends Activity> below = started.isEmpty() ? null : started.get(started.size() - 1);
        if (top && paused.remove(below) && !below.get().isFinishing()) below.resume();
        idle();
    }

    /** Closes every screen still open, newest first. */
    void closeAll() {
        while (!started.isEmpty()) close(started.get(started.size() - 1).get());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A field that a worker thread of the screen fills, such as a socket, once it is filled. */
    static <T> T made(Object screen, String field) {
        Supplier<T> value = () -> ReflectionHelpers.getField(screen, field);
        await(field, () -> value.get() != null);
        return value.get();
    }

    /** Whether a socket of this machine holds the UDP port. */
    static boolean bound(int port) {
        try (DatagramSocket probe = new DatagramSocket(port)) {
            return false;
        } catch (SocketException e) {
            return true;
        }
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The device list that a discovery shows. */
    static AlertDialog list() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) throw new AssertionError("no device list shows");
        return dialog;
    }

    static String item(AlertDialog dialog, int position) {
        return String.valueOf(dialog.getListView().getAdapter().getItem(position));
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
