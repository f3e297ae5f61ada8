/* Stand-in for the WebRTC Android library, whose native code cannot load on the JVM: the sending half of a transceiver. */
package org.webrtc;

public class RtpSender {
    MediaStreamTrack track;

    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }
}
