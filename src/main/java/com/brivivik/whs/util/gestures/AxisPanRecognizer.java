/*
 * Classifies a pan, given as x and y deltas, into an EPanAxis. A fixed axis passes through
 * unchanged, the orthogonal mode picks horizontal or vertical, and any other mode sorts the pan
 * into four axes by its angle. The private helpers give the vector's length and angle. Pans
 * shorter than PAN_DELTA_MINIMUM stay PAN_AXIS_UNKNOWN.
 */
package com.brivivik.whs.util.gestures;

public class AxisPanRecognizer {

    /**
     * Minimum delta vector length before an axis is chosen; x=3, y=4 has length exactly 5 and
     * passes.
     */
    public static final int PAN_DELTA_MINIMUM = 5;

    public static EPanAxis calculateAxis(EPanAxis axis, float distanceX, float distanceY) {
        EPanAxis panAxis = EPanAxis.PAN_AXIS_UNKNOWN;

        switch (axis) {
            case PAN_AXIS_HORIZONTAL:
            case PAN_AXIS_VERTICAL:
            case PAN_AXIS_SLASH:
            case PAN_AXIS_BACKSLASH: {
                panAxis = axis;
                break;
            }
            case PAN_AXIS_ORTHAGONAL: {
                if (calculateDistanceFrom(distanceX, distanceY) >= PAN_DELTA_MINIMUM) {
                    // Ties go horizontal (x=4, y=-4); the deltas are rounded first, so x=2.4,
                    // y=2.6 compares 2 with 3 and gives VERTICAL.
                    if (Math.abs(Math.round(distanceX)) >= Math.abs(Math.round(distanceY))) {
                        panAxis = EPanAxis.PAN_AXIS_HORIZONTAL;
                    } else {
                        panAxis = EPanAxis.PAN_AXIS_VERTICAL;
                    }
                } // else return unknown
                break;
            }
            default: {
                if (calculateDistanceFrom(distanceX, distanceY) >= PAN_DELTA_MINIMUM) {
                    // Example: x=3, y=4 gives about 53.13°, extended to 306.87°, plus 22.5
                    // truncates to 329, sector 7, and 7 % 4 = 3 gives BACKSLASH; x=3, y=-4 stays
                    // 53.13°, sector 1, SLASH.
                    float angleInRadians = radiansFrom(distanceX, distanceY);

                    // angle between the pan and the positive x axis, 0 - 180 degrees
                    float panAngleDegrees = (float) Math.toDegrees(angleInRadians);

                    // extend to 0 - 360 degrees for pans with a positive y distance
                    if (distanceY > 0) {
                        panAngleDegrees = 360 - panAngleDegrees;
                    }

                    // 8 sectors of 45 degrees, each centered on an axis direction
                    int panQuadrant = ((int) (panAngleDegrees + 22.5) % 360) / 45;

                    switch (panQuadrant % 4) { // opposite sectors share the same axis
                        case 0:
                            panAxis = EPanAxis.PAN_AXIS_HORIZONTAL;
                            break;
                        case 1:
                            panAxis = EPanAxis.PAN_AXIS_SLASH;
                            break;
                        case 2:
                            panAxis = EPanAxis.PAN_AXIS_VERTICAL;
                            break;
                        case 3:
                            panAxis = EPanAxis.PAN_AXIS_BACKSLASH;
                            break;
                        default:
                    }
                }
                break;
            }
        }

        return panAxis;
    }

    private static float calculateDistanceFrom(float distanceX, float distanceY) {
        return (float) Math.hypot(distanceX, distanceY);
    }

    private static float radiansFrom(float distanceX, float distanceY) {
        double hypot = Math.hypot(distanceX, distanceY);
        // The caller has already checked the length is at least PAN_DELTA_MINIMUM, so the divisor
        // is never zero; acos returns 0 to π whatever the sign of y.
        return (float) Math.acos(distanceX / hypot);
    }
}
