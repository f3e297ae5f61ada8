/* Stand-in for the WebRTC Android library, whose native code cannot load on the JVM: lists the cameras that the
 * Context's CameraManager holds and makes a capturer for one of them. */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class Camera2Enumerator {
    private final CameraManager cameras;

    public Camera2Enumerator(Context context) {
        cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public String[] getDeviceNames() {
        try {
            return cameras.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    public boolean isBackFacing(String name) {
        try {
            Integer facing = cameras.getCameraCharacteristics(name).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;
        } catch (CameraAccessException | IllegalArgumentException e) {
            return false;
        }
    }

    public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler events) {
        return new CameraVideoCapturer(this, name);
    }
}
