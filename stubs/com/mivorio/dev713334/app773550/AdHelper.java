package com.mivorio.dev713334.app773550;

import android.app.Activity;

// SKELETON: the gallery issue writes this stand-in.
public class AdHelper {
    public static AdHelper create(Activity activity) {
        return new AdHelper();
    }
}
