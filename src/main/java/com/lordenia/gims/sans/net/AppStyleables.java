package com.lordenia.gims.sans.net;

/**
 * Attribute arrays for the app's custom views.
 */
final class AppStyleables {

    static final class Styleable {
        // Indices: 0 adjust (flags), 1 heightRatio, 2 parentId, 3 widthRatio.
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
