/* Stand-in for the WebRTC Android library, whose native code cannot load on the JVM: a capturer that makes no
 * frames; it only has to be initialized before it starts. */
package org.webrtc;

import android.content.Context;

public class VideoCapturer {
    private boolean initialized;

    public void initialize(SurfaceTextureHelper textures, Context context, CapturerObserver observer) {
        initialized = true;
    }

    public void startCapture(int width, int height, int fps) {
        if (!initialized) throw new IllegalStateException("capturer not initialized");
    }

    public void stopCapture() throws InterruptedException {}

    public void dispose() { initialized = false; }
}
