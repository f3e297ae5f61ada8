/*
 * Runs the device side of WebRTC streaming. The service announces itself, long-polls the gateway
 * for viewer offers, answers each offer with a send-only video peer connection, and closes
 * connections the gateway reports as dead. A subclass calls initFactory(), creates its track, sets
 * api and then calls startLoops(); shutdownRtc() and then disposeRtc() tear everything down. The
 * loop threads, the per-offer answer threads and the peer callbacks share the peers map, the
 * stopping flag and the work pool. Viewer counts flow back through countWatching() to
 * onWatching().
 */
package com.elvevik.camera;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/**
 * Shared core for the gateway WebRTC services.
 *
 * Three loops run while the service is active:
 *  - reportLoop() every 30 s: calls report() and updates the status text
 *  - offerLoop()  long-polls offers and commands; spawns answer() per offer
 *  - checkLoop()  every 5 s asks the gateway which open streams to close
 *
 * answer() always POSTs either an answer or an error for each offer.
 *
 * Subclasses define what is announced (report), handle incoming commands
 * (onCommands), and receive status and watching-count callbacks.
 */
abstract class RtcService extends Service {
    static final String TAG = "elvevik";

    /**
     * Must be set by the subclass before startLoops(); every loop and each answer() call goes
     * through it.
     */
    Api api;
    PeerConnectionFactory factory;
    /**
     * EGL context shared by the encoder and decoder factories, and available to subclasses that
     * build capture helpers on the same context.
     */
    EglBase egl;
    /** Owned by the subclass; created after initFactory(), disposed in disposeRtc(). */
    VideoTrack track;
    /**
     * Cached pool holding the three loops, one task per offer being answered, and any subclass
     * jobs; shutdownRtc() interrupts it.
     */
    ExecutorService work;
    /**
     * Written by the service thread and read by every loop thread, so it is volatile; each loop
     * exits at its next check once it is true.
     */
    volatile boolean stopping;
    /**
     * Keyed by the gateway's offer id, so checkLoop can send the keys back and receive ids to
     * close. Answer threads, loops and peer callbacks touch it concurrently.
     */
    final Map<String, PeerConnection> peers = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent i) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    /** Subclass: announce this device/stream to the gateway. */
    abstract void report() throws Exception;

    /** Subclass: handle commands returned with the offer poll. */
    void onCommands(JSONArray commands) throws Exception {}

    /** Subclass: human status for its UI. */
    abstract void onStatus(String text);

    /** Subclass: number of connected viewers changed. */
    abstract void onWatching(int n);

    /** Build the shared PeerConnectionFactory + EglBase. */
    void initFactory() {
        // Initialization must happen before the builder below creates the factory.
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(this)
                        .createInitializationOptions());
        egl = EglBase.create();
        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
                .createPeerConnectionFactory();
    }

    /** Start the three loops. Call after the subclass created its track. */
    void startLoops() {
        stopping = false;
        // A cached pool is needed because the three loops never return; a fixed pool this small
        // would leave no thread for answer() tasks.
        work = Executors.newCachedThreadPool();
        work.execute(this::reportLoop);
        work.execute(this::offerLoop);
        work.execute(this::checkLoop);
    }

    private void reportLoop() {
        while (!stopping) {
            try {
                report();
                // Any successful report resets the status, even after an earlier failure.
                onStatus("켜짐");
            } catch (Api.Unauthorized u) {
                onStatus("연결이 끊겼어요. 앱에서 다시 연결해 주세요");
            } catch (Exception e) {
                onStatus("인터넷 연결을 기다리는 중");
            }
            sleep(30000);
        }
    }

    private void offerLoop() {
        while (!stopping) {
            try {
                // Long poll: the server may hold the request up to 25 s, and the 40 s client
                // timeout leaves room for that before the call gives up. On success the loop polls
                // again immediately, with no sleep.
                JSONObject r = api.call("GET", "/v0/gateway/offers?wait=25", null, 40000);
                JSONArray commands = r.optJSONArray("commands");
                // Commands are handled before offers. If onCommands throws, the offers in the same
                // response are dropped and the loop backs off 3 s.
                if (commands != null) onCommands(commands);
                JSONArray offers = r.optJSONArray("offers");
                if (offers == null) continue;
                for (int i = 0; i < offers.length(); i++) {
                    JSONObject o = offers.getJSONObject(i);
                    // Each offer is negotiated on its own pool thread so a slow answer never
                    // delays the next poll.
                    work.execute(() -> answer(o.optString("id"), o.optString("sdp")));
                }
            } catch (Exception e) {
                sleep(3000);
            }
        }
    }

    /** Every 5 s, ask the gateway which open streams are dead and close them. */
    private void checkLoop() {
        while (!stopping) {
            // Sleeps first, so the first check comes 5 s after start.
            sleep(5000);
            // With no peers there is nothing to ask about, so the count is reported as 0 without a
            // request.
            if (peers.isEmpty()) { onWatching(0); continue; }
            try {
                JSONArray ids = new JSONArray();
                for (String id : peers.keySet()) ids.put(id);
                JSONObject r = api.call("POST", "/v0/gateway/check",
                        new JSONObject().put("streams", ids), 15000);
                JSONArray close = r.optJSONArray("close");
                // Ids the gateway names but that are no longer in peers are harmless, because
                // closePeer() only recounts.
                if (close != null)
                    for (int i = 0; i < close.length(); i++) closePeer(close.getString(i));
            } catch (Exception ignored) {
            }
            // The count is taken even when the check request failed.
            countWatching();
        }
    }

    private void answer(String id, String offerSdp) {
        try {
            List<PeerConnection.IceServer> servers = new ArrayList<>();
            try {
                // A failed ICE lookup is only logged. Negotiation then continues with whatever
                // servers were parsed before the failure, possibly none. A server entry without
                // "urls" throws and ends parsing there.
                JSONObject r = api.call("GET", "/v0/gateway/ice", null, 10000);
                JSONArray iceServers = r.optJSONArray("ice_servers");
                for (int i = 0; iceServers != null && i < iceServers.length(); i++) {
                    JSONObject s = iceServers.getJSONObject(i);
                    List<String> urls = new ArrayList<>();
                    JSONArray u = s.getJSONArray("urls");
                    for (int j = 0; j < u.length(); j++) urls.add(u.getString(j));
                    servers.add(PeerConnection.IceServer.builder(urls)
                            .setUsername(s.optString("username", ""))
                            .setPassword(s.optString("credential", "")).createIceServer());
                }
            } catch (Exception e) {
                Log.w(TAG, "ice servers: " + e);
            }
            PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(servers);
            cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            CountDownLatch gathered = new CountDownLatch(1);
            // The PeerObserver releases the gathered latch and closes this peer when its
            // connection fails.
            PeerConnection pc = factory.createPeerConnection(cfg, new PeerObserver(id, gathered));
            if (pc == null) throw new IllegalStateException("peer connection");
            // Registered before negotiation, so checkLoop or shutdownRtc can close a
            // half-negotiated peer.
            peers.put(id, pc);
            // The remote offer is applied first; its video m-lines are what create the
            // transceivers iterated below.
            await(pc, true, new SessionDescription(SessionDescription.Type.OFFER, offerSdp));
            for (RtpTransceiver t : pc.getTransceivers()) {
                if (t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                    t.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
                    // Each video transceiver becomes send-only with the subclass's track. false
                    // leaves ownership of the track with this class; disposeRtc() releases it.
                    t.getSender().setTrack(track, false);
                }
            }
            SessionDescription answer = create(pc);
            await(pc, false, answer);
            // onIceCandidate is ignored, so candidates reach the viewer only inside the local SDP.
            // Gathering gets up to 3 s; on timeout the answer goes out with the candidates found
            // so far, and that is not treated as an error.
            gathered.await(3, TimeUnit.SECONDS);
            String sdp = pc.getLocalDescription().description;
            api.call("POST", "/v0/gateway/answer",
                    new JSONObject().put("id", id).put("sdp", sdp), 15000);
        } catch (Exception e) {
            // Any failure above, including a failed POST of the answer, ends here. The gateway is
            // sent an error for the same id, and the peer is removed and disposed.
            Log.w(TAG, "answer: " + e);
            // Tell the gateway right away that this offer failed. Best-effort.
            try {
                api.call("POST", "/v0/gateway/answer",
                        new JSONObject().put("id", id).put("error", "camera_offline"), 10000);
            } catch (Exception ignored) {
            }
            closePeer(id);
        }
    }

    private SessionDescription create(PeerConnection pc) throws Exception {
        // Turns the asynchronous createAnswer callback into a blocking call. Waiting more than 10
        // s or getting a failure throws, and on timeout the message carries null.
        AtomicReference<SessionDescription> out = new AtomicReference<>();
        AtomicReference<String> err = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        pc.createAnswer(new SdpObserver() {
            public void onCreateSuccess(SessionDescription d) { out.set(d); done.countDown(); }
            public void onCreateFailure(String e) { err.set(e); done.countDown(); }
            public void onSetSuccess() {}
            public void onSetFailure(String e) {}
        }, new MediaConstraints());
        if (!done.await(10, TimeUnit.SECONDS) || out.get() == null)
            throw new Exception("create answer: " + err.get());
        return out.get();
    }

    private void await(PeerConnection pc, boolean remote, SessionDescription d) throws Exception {
        AtomicReference<String> err = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // Only the set callbacks matter here. A timeout or an onSetFailure throws, and the
        // caller's catch then reports the offer as failed.
        SdpObserver obs = new SdpObserver() {
            public void onCreateSuccess(SessionDescription x) {}
            public void onCreateFailure(String e) {}
            public void onSetSuccess() { done.countDown(); }
            public void onSetFailure(String e) { err.set(e); done.countDown(); }
        };
        if (remote) pc.setRemoteDescription(obs, d);
        else pc.setLocalDescription(obs, d);
        if (!done.await(10, TimeUnit.SECONDS) || err.get() != null)
            throw new Exception("set description: " + err.get());
    }

    /**
     * Holds a per-peer id and latch, so one observer instance belongs to exactly one connection.
     */
    private class PeerObserver implements PeerConnection.Observer {
        final String id;
        final CountDownLatch gathered;
        PeerObserver(String id, CountDownLatch gathered) { this.id = id; this.gathered = gathered; }
        public void onIceGatheringChange(PeerConnection.IceGatheringState s) {
            if (s == PeerConnection.IceGatheringState.COMPLETE) gathered.countDown();
        }
        public void onConnectionChange(PeerConnection.PeerConnectionState s) {
            if (s == PeerConnection.PeerConnectionState.FAILED
                    || s == PeerConnection.PeerConnectionState.CLOSED) {
                // closePeer is handed to the pool so dispose() does not run on the thread
                // delivering this connection's own events. The shutdown check avoids submitting to
                // a pool that would reject the task.
                if (work != null && !work.isShutdown()) work.execute(() -> closePeer(id));
            } else countWatching();
        }
        public void onSignalingChange(PeerConnection.SignalingState s) {}
        public void onIceConnectionChange(PeerConnection.IceConnectionState s) {}
        public void onIceConnectionReceivingChange(boolean b) {}
        public void onIceCandidate(IceCandidate c) {}
        public void onIceCandidatesRemoved(IceCandidate[] c) {}
        public void onAddStream(MediaStream s) {}
        public void onRemoveStream(MediaStream s) {}
        public void onDataChannel(DataChannel d) {}
        public void onRenegotiationNeeded() {}
        public void onAddTrack(RtpReceiver r, MediaStream[] s) {}
    }

    void closePeer(String id) {
        // remove() before dispose() makes repeated closes of one id dispose it only once; later
        // calls just recount.
        PeerConnection pc = peers.remove(id);
        if (pc != null) pc.dispose();
        countWatching();
    }

    private void countWatching() {
        int n = 0;
        for (PeerConnection pc : peers.values())
            if (pc.connectionState() == PeerConnection.PeerConnectionState.CONNECTED) n++;
        onWatching(n);
    }

    static void sleep(long ms) {
        // shutdownNow() interrupts these sleeps. The interrupt is swallowed and each loop then
        // sees stopping and exits.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }

    /** Stop loops and release peers. Best-effort deregister. */
    void shutdownRtc() {
        stopping = true;
        if (api != null) {
            Api a = api;
            // Deregisters by announcing empty camera and screen lists. This runs on a separate
            // thread with a short timeout because the pool is about to be shut down and the caller
            // may be the main thread.
            new Thread(() -> {
                try {
                    a.call("POST", "/v0/gateway/cameras",
                            new JSONObject().put("cameras", new JSONArray())
                                    .put("screens", new JSONArray()), 5000);
                } catch (Exception ignored) {
                }
            }).start();
        }
        // The keys are copied first because closePeer() removes entries while iterating.
        for (String id : new ArrayList<>(peers.keySet())) closePeer(id);
        if (work != null) work.shutdownNow();
    }

    /** Release the shared factory (after the subclass disposed its capturer). */
    void disposeRtc() {
        if (track != null) track.dispose();
        if (factory != null) factory.dispose();
        if (egl != null) egl.release();
        // Nulling the fields makes a second call do nothing.
        track = null; factory = null; egl = null;
    }
}
