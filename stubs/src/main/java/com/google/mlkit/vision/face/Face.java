// Stand-in for ML Kit's Face (com.google.mlkit.vision.face): a detected face (the stand-in detector finds none).
package com.google.mlkit.vision.face;

import android.graphics.Rect;
import android.util.SparseArray;

/**
 * Keeps only ML Kit's bounding box, Y and Z head angles and contours; landmarks are absent.
 */
public class Face {
    private final Rect boundingBox;
    private final float headEulerAngleY;
    private final float headEulerAngleZ;
    private final SparseArray<FaceContour> contours;

    Face(Rect boundingBox, float headEulerAngleY, float headEulerAngleZ, SparseArray<FaceContour> contours) {
        this.boundingBox = boundingBox;
        this.headEulerAngleY = headEulerAngleY;
        this.headEulerAngleZ = headEulerAngleZ;
        this.contours = contours;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }

    public float getHeadEulerAngleZ() {
        return headEulerAngleZ;
    }

    public FaceContour getContour(int contourType) {
        return contours.get(contourType);
    }
}
