package com.mivorio.dev713334.app773550;

import android.app.Activity;

// SKELETON: the gallery issue writes this.
final class CompatHelper {
    static boolean supportsStreamWallpaper() {
        return true;
    }

    static boolean needsFallbackDialog() {
        return false;
    }

    static void showFallbackDialog(Activity activity) {
    }
}
