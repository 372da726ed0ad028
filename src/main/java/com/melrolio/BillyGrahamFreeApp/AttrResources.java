package com.melrolio.BillyGrahamFreeApp;

/**
 * The styleables the app's custom views read, by the names they use.
 */
public final class AttrResources {
    public static final class Styleable {
        /** Index 0: the scrim drawn in the system-window insets. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
