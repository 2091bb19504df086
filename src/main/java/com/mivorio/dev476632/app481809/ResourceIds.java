/*
 * Holds the attribute id arrays that the app's views pass to obtainStyledAttributes; an
 * attribute's position in its array is the index used to read it back.
 */
package com.mivorio.dev476632.app481809;

/** Attribute sets of the app's own views, read with obtainStyledAttributes. */
final class ResourceIds {
    private ResourceIds() {
    }

    static final class Styleable {
        /** Index 0: the animation duration in ms. */
        static final int[] SlidingPanel = { R.attr.animationDuration };
        /** Index 0: the drawable painted over the insets. */
        static final int[] ScrimInsetsFrameLayout = { R.attr.insetForeground };

        private Styleable() {
        }
    }
}
