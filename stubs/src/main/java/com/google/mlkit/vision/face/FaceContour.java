// Stand-in for ML Kit's FaceContour (com.google.mlkit.vision.face).
package com.google.mlkit.vision.face;

import android.graphics.PointF;

import java.util.List;

/**
 * Defines only ML Kit's four lip contour types.
 */
public class FaceContour {
    public static final int UPPER_LIP_TOP = 10;
    public static final int UPPER_LIP_BOTTOM = 11;
    public static final int LOWER_LIP_TOP = 12;
    public static final int LOWER_LIP_BOTTOM = 13;

    private final List<PointF> points;

    FaceContour(List<PointF> points) {
        this.points = points;
    }

    public List<PointF> getPoints() {
        return points;
    }
}
