/*
 * Stand-in for the support library's activity base, under the shrunk name the app's files use.
 * It is a plain framework Activity; g() hands out its action bar.
 */
package android.support.v7.a;

import android.app.Activity;

public class d extends Activity {

    /** The action bar of this activity. */
    public a g() {
        return new a(getActionBar());
    }
}
