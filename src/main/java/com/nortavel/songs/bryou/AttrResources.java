package com.nortavel.songs.bryou;

/**
 * The app's own view attributes.
 */
final class AttrResources {

    private AttrResources() {
    }

    /** Attribute sets of the app's views. */
    static final class styleable {
        /** 0 adjust flags, 1 height ratio, 2 ancestor id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private styleable() {
        }
    }
}
