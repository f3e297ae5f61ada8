/* Stand-in for the WebRTC Android library, whose native code cannot load on the JVM: the callbacks of a session description step. */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription d);

    void onCreateFailure(String error);

    void onSetSuccess();

    void onSetFailure(String error);
}
