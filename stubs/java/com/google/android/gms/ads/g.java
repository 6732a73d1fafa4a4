/*
 * Stand-in for the ad service's interstitial, under the shrunk name the app uses. With no network
 * it reports loaded once a request was loaded, and showing it displays nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class g {
    private boolean loaded;

    public g(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String unitId) {
    }

    /** Loads an ad for the request. */
    public void a(AdRequest request) {
        loaded = request != null;
    }

    /** Whether an ad was loaded. */
    public boolean a() {
        return loaded;
    }

    /** Shows the loaded ad: nothing here. */
    public void b() {
    }
}
