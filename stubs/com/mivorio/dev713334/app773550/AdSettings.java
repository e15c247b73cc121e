// Stand-in for the app's ad settings: only the banner position the gallery names.
package com.mivorio.dev713334.app773550;

public final class AdSettings {
    public enum Position { CONTENT }
}
