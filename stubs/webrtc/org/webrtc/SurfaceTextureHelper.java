/* Stand-in for the WebRTC Android library, whose native code cannot load on the JVM: the texture that a capturer would draw into. */
package org.webrtc;

public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context context) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {}
}
