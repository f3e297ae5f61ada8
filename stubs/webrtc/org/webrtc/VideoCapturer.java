/* Stand-in for the WebRTC Android library, whose native code cannot load on the JVM: a capturer that keeps whether
 * it captures; no frames are made. */
package org.webrtc;

import android.content.Context;

public class VideoCapturer {
    private boolean initialized, capturing;

    public void initialize(SurfaceTextureHelper textures, Context context, CapturerObserver observer) {
        initialized = true;
    }

    public void startCapture(int width, int height, int fps) {
        if (!initialized) throw new IllegalStateException("capturer not initialized");
        capturing = true;
    }

    public void stopCapture() throws InterruptedException { capturing = false; }

    public void dispose() { initialized = capturing = false; }
}
