/* Stand-in for the WebRTC Android library, whose native code cannot load on the JVM: no codec. */
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context context, boolean intelVp8, boolean h264HighProfile) {}
}
