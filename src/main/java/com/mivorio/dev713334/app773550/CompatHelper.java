package com.mivorio.dev713334.app773550;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;

/**
 * The gallery's choices between wallpaper routes.
 */
final class CompatHelper {
    /**
     * True when the photo can be saved to shared storage and streamed from there to the app the
     * user picks; otherwise the asset is set directly.
     */
    static boolean supportsStreamWallpaper() {
        // Only mounted, writable storage counts. Read-only or absent storage takes the direct
        // route.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when no app took the photo and the app may not set the wallpaper itself either (the
     * device's answer may have changed since the screen opened), so only the user can be told.
     */
    static boolean needsFallbackDialog() {
        return !WallpaperSupport.isAvailable();
    }

    /**
     * The dialog has only an OK button, which just dismisses it.
     */
    static void showFallbackDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.failed_to_set_wallpaper)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
