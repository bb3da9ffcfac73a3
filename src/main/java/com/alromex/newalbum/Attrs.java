package com.alromex.newalbum;

/** The app-level attributes of its custom views. */
final class Attrs {

    private Attrs() {
    }

    static final class Styleables {
        /** fixDimension, heightRatio, relativeToView, widthRatio: indices 0 to 3. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleables() {
        }
    }
}
