package com.mivorio.dev687069.app841757;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: the screens call it where an ad would
 * load into their ad layout, and it shows no ad.
 */
public final class AdLoader {
    private AdLoader() {
    }

    /** Would load an ad for the placement into the layout; shows none. */
    public static void load(Activity activity, LinearLayout layout, AdConfig.AdPlacements placement) {
    }

    /** Would drop the loaded ads so that the next load fetches new ones; there are none. */
    public static void reset() {
    }
}
