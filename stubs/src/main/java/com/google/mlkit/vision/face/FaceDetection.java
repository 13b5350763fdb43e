// Stand-in for ML Kit's FaceDetection (com.google.mlkit.vision.face), whose face-detection models are not served.
package com.google.mlkit.vision.face;

public class FaceDetection {
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector();
    }
}
