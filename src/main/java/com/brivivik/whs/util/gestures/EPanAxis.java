package com.brivivik.whs.util.gestures;

/**
 * Axis a pan gesture is locked to. UNKNOWN lets AxisPanRecognizer pick one of the four axes,
 * ORTHAGONAL limits the choice to horizontal or vertical; the others are fixed.
 */
public enum EPanAxis {
    PAN_AXIS_UNKNOWN,
    PAN_AXIS_HORIZONTAL,
    PAN_AXIS_VERTICAL,
    PAN_AXIS_SLASH,
    PAN_AXIS_BACKSLASH,
    PAN_AXIS_ORTHAGONAL
}
