/* Stand-in for the WebRTC Android library, whose native code cannot load on the JVM: one m= section of a negotiated session. */
package org.webrtc;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    /** The offer's m= line and a=mid, which the answer repeats. */
    final String media;
    String mid;
    private final RtpSender sender = new RtpSender();
    RtpTransceiverDirection direction = RtpTransceiverDirection.RECV_ONLY;

    RtpTransceiver(String media) { this.media = media; }

    public MediaStreamTrack.MediaType getMediaType() {
        return media.startsWith("m=video") ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    }

    public void setDirection(RtpTransceiverDirection direction) { this.direction = direction; }

    public RtpSender getSender() { return sender; }
}
