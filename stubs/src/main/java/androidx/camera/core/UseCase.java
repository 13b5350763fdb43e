// Stand-in for CameraX's UseCase (androidx.camera.core).
package androidx.camera.core;

public abstract class UseCase {
}
