/* Stand-in for the WebRTC Android library, whose native code cannot load on the JVM: a track that carries no media. */
package org.webrtc;

public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    public void dispose() {}
}
