/*
 * Stand-in for the support library's action bar, under a shrunk name; it drives the framework's
 * own ActionBar.
 */
package android.support.v7.a;

import android.app.ActionBar;

public class a {
    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Shows or hides the home icon. */
    public void a(boolean show) {
        actionBar.setDisplayShowHomeEnabled(show);
    }

    /** Sets the home icon. */
    public void a(int resId) {
        actionBar.setIcon(resId);
    }
}
