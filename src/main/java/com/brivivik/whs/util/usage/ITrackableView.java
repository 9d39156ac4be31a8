package com.brivivik.whs.util.usage;

/**
 * A screen that has its own name for usage tracking and the back stack.
 */
public interface ITrackableView {
    String getTrackerIdentity();
}
