/* Stand-in for the WebRTC Android library, whose native code cannot load on the JVM: a peer that negotiates the SDP
 * of an offer into an answer and counts as connected once its answer is set; no media flows. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, DISCONNECTED, FAILED, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public interface Observer {
        void onIceGatheringChange(IceGatheringState state);

        void onConnectionChange(PeerConnectionState state);
    }

    public static class IceServer {
        /**
         * Ignores the URLs, and the builder below ignores username and password, all of which the
         * library's IceServer keeps.
         */
        public static Builder builder(List<String> urls) { return new Builder(); }

        public static class Builder {
            public Builder setUsername(String username) { return this; }

            public Builder setPassword(String password) { return this; }

            public IceServer createIceServer() { return new IceServer(); }
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private SessionDescription local;
    private volatile PeerConnectionState state = PeerConnectionState.NEW;

    PeerConnection(Observer observer) { this.observer = observer; }

    /** Reads the offer's m= sections into transceivers. */
    public void setRemoteDescription(SdpObserver o, SessionDescription offer) {
        String[] lines = offer.description.split("\r?\n");
        if (!lines[0].equals("v=0")) { o.onSetFailure("not an SDP"); return; }
        List<RtpTransceiver> read = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("m=")) read.add(new RtpTransceiver(line));
            else if (line.startsWith("a=mid:") && !read.isEmpty()) read.get(read.size() - 1).mid = line.substring(6);
        }
        if (read.isEmpty()) { o.onSetFailure("no m= section"); return; }
        transceivers.addAll(read);
        o.onSetSuccess();
    }

    /** One m= section a transceiver: sendonly where it sends a track, else inactive. */
    public void createAnswer(SdpObserver o, MediaConstraints constraints) {
        if (transceivers.isEmpty()) { o.onCreateFailure("no remote offer"); return; }
        // The answer has no ICE credentials, fingerprint or codec lines, which the library's
        // answer always holds.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.nanoTime()
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (RtpTransceiver t : transceivers) {
            sdp.append(t.media).append("\r\nc=IN IP4 0.0.0.0\r\n");
            if (t.mid != null) sdp.append("a=mid:").append(t.mid).append("\r\n");
            boolean sends = t.direction == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY
                    && t.getSender().track != null;
            sdp.append(sends ? "a=sendonly\r\n" : "a=inactive\r\n");
        }
        o.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
    }

    /** Keeps the answer; gathering then completes and the peer connects at once. */
    public void setLocalDescription(SdpObserver o, SessionDescription answer) {
        // Runs the callbacks and the move to COMPLETE and CONNECTED at once on the caller's
        // thread, where the library reports them later from its own threads after it gathers
        // candidates and connects.
        local = answer;
        o.onSetSuccess();
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        state = PeerConnectionState.CONNECTED;
        observer.onConnectionChange(state);
    }

    public SessionDescription getLocalDescription() { return local; }

    public List<RtpTransceiver> getTransceivers() { return transceivers; }

    public PeerConnectionState connectionState() { return state; }

    public void dispose() { state = PeerConnectionState.CLOSED; }
}
