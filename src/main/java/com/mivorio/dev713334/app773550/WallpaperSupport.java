package com.mivorio.dev713334.app773550;

// SKELETON: the gallery issue writes this.
final class WallpaperSupport {
    static boolean isAvailable() {
        return false;
    }
}
