package com.mivorio.dev713334.app773550;

/**
 * Attribute arrays for the app's own views, in the index order their constructors read.
 */
final class ViewAttributes {
    static final class Styleables {
        /**
         * 0 aspectMode, 1 heightRatio, 2 referenceView, 3 widthRatio: aapt sorts a styleable by
         * attribute id, and res/values/attrs.xml names them so that this is that order.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
