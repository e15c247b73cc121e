// Stand-in for the app's ad helper: no ad service is built here, so it holds nothing.
package com.mivorio.dev713334.app773550;

import android.app.Activity;

public class AdHelper {
    public static AdHelper create(Activity activity) {
        return new AdHelper();
    }
}
