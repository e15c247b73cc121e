// Stand-in for the app's banner ads: no ad service is built here, so the banner's layout stays
// empty.
package com.mivorio.dev713334.app773550;

import android.app.Activity;
import android.widget.LinearLayout;

public final class BannerAds {
    public static void show(Activity activity, LinearLayout layout, AdSettings.Position position) {
    }
}
