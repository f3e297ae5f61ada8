/* Stand-in for the WebRTC Android library, whose native code cannot load on the JVM: a video source that takes a capturer's frames. */
package org.webrtc;

public class VideoSource {
    private final CapturerObserver observer = new CapturerObserver() {};

    public CapturerObserver getCapturerObserver() { return observer; }

    public void dispose() {}
}
