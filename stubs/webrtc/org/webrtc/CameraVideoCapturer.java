/* Stand-in for the WebRTC Android library, whose native code cannot load on the JVM: a camera capturer that keeps
 * which camera it uses. */
package org.webrtc;

public class CameraVideoCapturer extends VideoCapturer {
    public interface CameraEventsHandler {}

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String error);
    }

    private final Camera2Enumerator cameras;
    private String name;

    CameraVideoCapturer(Camera2Enumerator cameras, String name) {
        this.cameras = cameras;
        this.name = name;
    }

    /** Moves to the first camera of the other facing. */
    public void switchCamera(CameraSwitchHandler handler) {
        boolean back = cameras.isBackFacing(name);
        for (String other : cameras.getDeviceNames()) {
            if (cameras.isBackFacing(other) != back) {
                name = other;
                handler.onCameraSwitchDone(back);
                return;
            }
        }
        handler.onCameraSwitchError("no camera of the other facing");
    }
}
