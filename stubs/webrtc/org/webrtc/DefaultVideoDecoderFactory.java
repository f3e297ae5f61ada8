/* Stand-in for the WebRTC Android library, whose native code cannot load on the JVM: no codec. */
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context context) {}
}
