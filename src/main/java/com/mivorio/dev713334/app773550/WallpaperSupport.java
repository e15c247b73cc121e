package com.mivorio.dev713334.app773550;

import android.app.WallpaperManager;
import android.content.Context;
import android.os.Build;

/**
 * Whether this device lets the app set a wallpaper.
 */
final class WallpaperSupport {
    /**
     * Reads the application's context, as callers ask from field initialisers that run before
     * their activity has one; without the application nothing can be asked, and the answer is no.
     */
    static boolean isAvailable() {
        Context context = MivorioApplication.getInstance();
        if (context == null) {
            return false;
        }
        WallpaperManager manager = WallpaperManager.getInstance(context);
        // isWallpaperSupported exists from API 23 and isSetWallpaperAllowed from API 24; the
        // short-circuit keeps older devices from calling them.
        return (Build.VERSION.SDK_INT < 23 || manager.isWallpaperSupported())
                && (Build.VERSION.SDK_INT < 24 || manager.isSetWallpaperAllowed());
    }
}
