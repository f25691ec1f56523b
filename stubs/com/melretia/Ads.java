package com.melretia;

import android.app.Activity;
import android.widget.Toast;

/**
 * Stand-in for the ad service, which can't be had here: an interstitial is a short toast.
 */
public final class Ads {
    static void show(Activity activity) {
        activity.runOnUiThread(() -> Toast.makeText(activity, "An ad would show here", Toast.LENGTH_SHORT).show());
    }
}
