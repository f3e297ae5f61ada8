/* Stand-in for the WebRTC Android library, whose native code cannot load on the JVM: it makes the stand-in's peers,
 * sources and tracks. */
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }

        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static class Builder {
        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory f) { return this; }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory f) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }

    private volatile boolean disposed;

    /** Nothing native to load. */
    public static void initialize(InitializationOptions options) {}

    public static Builder builder() { return new Builder(); }

    /** Null once disposed, as the library gives when it cannot make a peer. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return disposed ? null : new PeerConnection(observer);
    }

    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(); }

    public void dispose() { disposed = true; }
}
