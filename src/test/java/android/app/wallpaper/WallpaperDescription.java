package android.app.wallpaper;

/**
 * Test-host stand-in: Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class in its
 * signatures, and SDK 35 lacks it, so WallpaperManager can't load without this empty one.
 */
public final class WallpaperDescription {
}
