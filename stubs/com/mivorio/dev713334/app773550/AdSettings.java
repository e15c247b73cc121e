package com.mivorio.dev713334.app773550;

// SKELETON: the gallery issue writes this stand-in.
public final class AdSettings {
    public enum Position { CONTENT }
}
