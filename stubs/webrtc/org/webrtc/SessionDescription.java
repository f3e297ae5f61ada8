/* Stand-in for the WebRTC Android library, whose native code cannot load on the JVM: an SDP offer or answer. */
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final String description;

    public SessionDescription(Type type, String description) { this.description = description; }
}
