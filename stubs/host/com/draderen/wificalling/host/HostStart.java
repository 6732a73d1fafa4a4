/*
 * Starts the app in its host, Robolectric, the way Android does: the launcher's Intent starts
 * Wificalls, a tap on a feature's button (-Dfeature=walkitalki, voicecall or cctv) opens that
 * feature's home screen from the Intent it fires. Each screen shown is printed, then paused and
 * destroyed. The phone it stands for has Wi-Fi on and no mobile data or Wi-Fi network connected.
 */
package com.draderen.wificalling.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draderen.wificalling.Wificalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HostStart {

    @Test
    public void start() {
        Context phone = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) phone.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, false));
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(phone, Wificalls.class.getName());
        ActivityController<Activity> launcher = show(main);

        String feature = System.getProperty("feature", "walkitalki");
        View button = launcher.get().findViewById(
                phone.getResources().getIdentifier(feature, "id", phone.getPackageName()));
        Intent fired = null;
        for (int tap = 1; tap <= 2 && fired == null; tap++) {
            System.out.println("tap " + tap + " on '" + ((TextView) button).getText() + "'");
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            fired = shadowOf(launcher.get()).getNextStartedActivity();
        }
        launcher.pause();
        ActivityController<Activity> home = show(fired);
        home.pause().stop().destroy();
        launcher.resume().pause().stop().destroy();
    }

    private static ActivityController<Activity> show(Intent intent) {
        ActivityController<Activity> screen;
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            screen = Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = screen.get();
        System.out.println("== " + activity.getLocalClassName() + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog: " + shadowOf(dialog).getMessage());
            // The dialog is dismissed at once so the run goes on, unlike on a phone, where it
            // stays up until the user answers it.
            dialog.dismiss();
        }
        return screen;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + " '" + ((TextView) view).getText() + "'");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        } else {
            System.out.println(indent + view.getClass().getSimpleName());
        }
    }
}
