// Stand-in for CameraX's ImageCapture (androidx.camera.core). The stand-in camera sees nothing: takePicture writes a
// plain mid-grey JPEG of the target resolution (480x640 when none is set) to the output file and reports it saved.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    public static final int ERROR_FILE_IO = 1;

    private final Size resolution;
    private final int jpegQuality;

    private ImageCapture(Size resolution, int jpegQuality) {
        this.resolution = resolution;
        this.jpegQuality = jpegQuality;
    }

    /**
     * Unlike CameraX, which captures from a bound camera and saves in the background, this writes
     * the grey JPEG at once on the calling thread, bound or not; only the callbacks use the
     * executor.
     */
    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(resolution.getWidth(), resolution.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (OutputStream out = new FileOutputStream(options.file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
            executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
        } catch (IOException e) {
            ImageCaptureException error = new ImageCaptureException(ERROR_FILE_IO, "Failed to write " + options.file, e);
            executor.execute(() -> callback.onError(error));
        } finally {
            bitmap.recycle();
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileOptions {
        final File file;

        private OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class OutputFileResults {
        OutputFileResults() {
        }
    }

    /** The capture mode is taken and not used: the stand-in camera has one way of taking pictures. */
    public static final class Builder {
        private Size resolution = new Size(480, 640);
        private int jpegQuality = 100;

        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        /**
         * No range check, unlike CameraX, whose builder rejects values outside 1 to 100.
         */
        public Builder setJpegQuality(int jpegQuality) {
            this.jpegQuality = jpegQuality;
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            this.resolution = resolution;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(resolution, jpegQuality);
        }
    }
}
