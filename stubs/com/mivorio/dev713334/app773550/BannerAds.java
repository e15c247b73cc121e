package com.mivorio.dev713334.app773550;

import android.app.Activity;
import android.widget.LinearLayout;

// SKELETON: the gallery issue writes this stand-in.
public final class BannerAds {
    public static void show(Activity activity, LinearLayout layout, AdSettings.Position position) {
    }
}
