package com.mivorio.dev713334.app773550;

// SKELETON: the gallery issue writes this.
final class ViewAttributes {
    static final class Styleables {
        static final int[] AspectRatioImageView = new int[0];
    }
}
