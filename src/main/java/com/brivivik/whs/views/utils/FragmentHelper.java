package com.brivivik.whs.views.utils;

/**
 * Static elements that help with storing fragment data for any fragment
 */
public class FragmentHelper {
    /* disables the animation already built-in in some fragments */
    public static boolean _disableFragmentAnimations = false;
    // starting position of the fragment animation - this is set by the fragment that does the transition
    public static float _animationStartPositionX = 0;
    /**
     * These statics keep their values for the life of the process until overwritten. They are 0
     * until set.
     */
    public static float _animationStartPositionY = 0;
}
