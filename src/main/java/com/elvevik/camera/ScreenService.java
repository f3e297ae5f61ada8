/*
 * Shares the phone screen as a WebRTC video track, reusing RtcService's loops and reporting one
 * screen and no cameras. onStartCommand starts sharing from a granted projection result and a
 * token, puts the service in the foreground, and builds the capture pipeline. It then starts the
 * shared loops plus askLoop, which turns "waiting" alerts into notifications whose action comes
 * back through onStartCommand to approve(). The static running, watching and listener fields let
 * other code read the state and be called back when it changes. onDestroy releases peers, capture
 * and the factory in that order.
 */
package com.elvevik.camera;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;

/**
 * Screen sharing service: captures the phone's screen through MediaProjection
 * and serves it to viewers through the gateway. The granted MediaProjection
 * result is passed in the start intent. While running, it also polls the
 * owner's alerts and posts a notification for each waiting viewer, which can
 * approve the share.
 */
public class ScreenService extends RtcService {
    private static final String CHANNEL = "screen";
    static final String ACTION_STOP = "stop";
    static final String EXTRA_CODE = "code";
    static final String EXTRA_DATA = "data";
    static final String EXTRA_TOKEN = "token";
    static final String EXTRA_SHARE = "share";
    static final String ACTION_APPROVE = "approve";

    /** Fixed screen id reported to the gateway. */
    static final String SCREEN = "\uD654\uba74"; // 화면

    /**
     * True only between a successful start and onDestroy; it makes repeated start intents no-ops.
     */
    static volatile boolean running;
    /**
     * Last viewer count, shown in the foreground notification's title.
     */
    static volatile int watching;
    static volatile Runnable listener;

    private ScreenCapturerAndroid capturer;
    private VideoSource source;
    private SurfaceTextureHelper textures;
    /**
     * Cursor for the alerts poll; empty means no poll has succeeded yet.
     */
    private String alertsAfter = "";

    private static void changed() {
        // Copied to a local so a listener cleared between the check and the call cannot cause a
        // null dereference.
        Runnable l = listener;
        if (l != null) l.run();
    }

    @Override
    void onStatus(String s) {
        // No status display for screen sharing.
    }

    @Override
    void onWatching(int n) {
        // Unchanged counts are skipped so the notification is not reposted every 5 s.
        if (n == watching) return;
        watching = n;
        // After onDestroy clears running, late count callbacks no longer repost the notification.
        if (running) notifyNow();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no projection grant, so there is nothing to share and the service
        // stops.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Tapped "open" on a waiting-viewer notification: approve that share.
        if (ACTION_APPROVE.equals(intent.getAction())) {
            String shareId = intent.getStringExtra(EXTRA_SHARE);
            // Approval needs the network, so it runs on the pool. It is ignored when sharing is
            // not running.
            if (running && shareId != null && work != null)
                work.execute(() -> approve(shareId));
            return START_NOT_STICKY;
        }
        // A second start while sharing ignores the new grant and keeps the current session.
        if (running) return START_NOT_STICKY;
        // The default 0 is not Activity.RESULT_OK, so a missing code fails the check below.
        int code = intent.getIntExtra(EXTRA_CODE, 0);
        Intent data = intent.getParcelableExtra(EXTRA_DATA);
        String token = intent.getStringExtra(EXTRA_TOKEN);
        if (code != Activity.RESULT_OK || data == null || token == null || token.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Enter the foreground before starting capture.
        notifyNow();
        // Set before startLoops(), which needs it for every gateway call.
        api = new Api(new Api.Prefs(this).server(), token);
        try {
            initFactory();
            capturer = new ScreenCapturerAndroid(data, new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    // When the projection ends outside this service, stopping the service runs
                    // onDestroy and releases everything.
                    stopSelf();
                }
            });
            textures = SurfaceTextureHelper.create("elvevik-screen", egl.getEglBaseContext());
            source = factory.createVideoSource(true); // isScreencast
            capturer.initialize(textures, this, source.getCapturerObserver());
            // Downscale to at most 1280 px on the long side, even dimensions.
            DisplayMetrics m = getResources().getDisplayMetrics();
            int w = m.widthPixels, h = m.heightPixels;
            // For example, a 1080×2340 screen gives k = 1280/2340 ≈ 0.547, so 590.8 rounds to 591
            // and is evened to 590, and 2340 becomes 1280. A screen already within 1280 keeps k =
            // 1 and is only evened, so 721 becomes 720.
            float k = Math.min(1f, 1280f / Math.max(w, h));
            int cw = Math.round(w * k) / 2 * 2, ch = Math.round(h * k) / 2 * 2;
            capturer.startCapture(cw, ch, 15);
            // The track exists before startLoops(), because answer() attaches it to every viewer.
            track = factory.createVideoTrack("screen", source);
        } catch (RuntimeException e) {
            Log.e(TAG, "screen", e);
            stopSelf();
            return START_NOT_STICKY;
        }
        running = true;
        startLoops();
        // askLoop shares the pool, so shutdownRtc() stops it together with the other loops.
        work.execute(this::askLoop);
        // Listeners learn of the start only after running is true.
        changed();
        return START_NOT_STICKY;
    }

    private void notifyNow() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // This runs on each update; recreating an existing channel leaves its current settings.
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL, "화면 보여 주기", NotificationManager.IMPORTANCE_LOW));
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes 10, 11 and 12 keep these PendingIntents distinct from each other.
        PendingIntent p = PendingIntent.getActivity(this, 10, open, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 11,
                new Intent(this, ScreenService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("\uD83D\uDCF1 화면 보여 주는 중"
                        + (watching > 0 ? " · 보는 사람 " + watching + "명" : ""))
                .setContentText("다른 앱을 써도 계속 보여 줘요. 비밀번호·메신저 화면은 조심하세요.")
                .setContentIntent(p)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "멈추기", stop).build())
                .build();
        // Reusing id 2 makes each call update the same foreground notification in place. From API
        // 29 the media projection type is declared explicitly.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(2, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        else
            startForeground(2, n);
    }

    /**
     * Every 5 s, poll the owner's alerts and notify for each waiting viewer.
     * The first poll only records the cursor, so older alerts are skipped.
     */
    private void askLoop() {
        while (!stopping) {
            try {
                boolean first = alertsAfter.isEmpty();
                // On the first round no cursor is sent, so the response only supplies the starting
                // "now".
                JSONObject r = owner("GET", "/v0/alerts"
                        + (first ? "" : "?after=" + URLEncoder.encode(alertsAfter, "UTF-8")));
                // If the response has no "now", the previous cursor is kept. A failed request also
                // leaves it unchanged, so no alerts are skipped.
                alertsAfter = r.optString("now", alertsAfter);
                JSONArray list = r.optJSONArray("alerts");
                // Nothing is shown on the first round, so alerts from before the start never
                // notify.
                for (int i = 0; !first && list != null && i < list.length(); i++) {
                    JSONObject a = list.getJSONObject(i);
                    if ("waiting".equals(a.optString("kind"))) askNotification(a);
                }
            } catch (Exception ignored) {
            }
            sleep(5000);
        }
    }

    @Override
    void report() throws Exception {
        // Announce no cameras and the single screen.
        api.call("POST", "/v0/gateway/cameras",
                new JSONObject().put("cameras", new JSONArray())
                        .put("screens", new JSONArray().put(SCREEN)), 15000);
    }

    private void askNotification(JSONObject a) {
        String shareId = a.optString("share_id");
        // Without a share id there is nothing to approve, so no notification is posted.
        if (shareId.isEmpty()) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL_ASK, "보려는 사람 승인", NotificationManager.IMPORTANCE_HIGH));
        // Using the share id's hash as request code gives each share its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes its extra if the code repeats.
        PendingIntent ok = PendingIntent.getService(this, shareId.hashCode(),
                new Intent(this, ScreenService.class).setAction(ACTION_APPROVE)
                        .putExtra(EXTRA_SHARE, shareId),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent open = PendingIntent.getActivity(this, 12,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, CHANNEL_ASK)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("\uD83D\uDE4B " + nim(a.optString("recipient")) + "이 화면을 보려고 해요")
                .setContentText("'" + a.optString("title") + "' \u00b7 열어 줄까요?")
                .setContentIntent(open)
                .setAutoCancel(true)
                .addAction(new Notification.Action.Builder(null, "열어 주기", ok).build())
                .build();
        // The same hash is the notification id, so a repeated alert for one share replaces its
        // notification and approve() can cancel it.
        nm.notify(shareId.hashCode(), n);
    }

    private static String nim(String s) {
        // Appends the honorific unless the name already ends with it, so "X" becomes "X님" and "X님"
        // is unchanged.
        return s.endsWith("님") ? s : s + "님";
    }

    private void approve(String shareId) {
        try {
            // If this fails, the notification stays so the owner can try again.
            owner("POST", "/v0/shares/" + URLEncoder.encode(shareId, "UTF-8") + "/approve");
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.cancel(shareId.hashCode());
        } catch (Exception e) {
            Log.w(TAG, "approve: " + e);
        }
    }

    private static final String CHANNEL_ASK = "ask";

    /**
     * Owner request to the server using the WebView's cookie for it.
     * Fails when there is no cookie (signed out) or on HTTP status >= 300.
     */
    private JSONObject owner(String method, String path) throws Exception {
        // The owner is identified by the WebView's cookie for the same server the gateway Api
        // uses, not by the gateway token.
        String base = new Api.Prefs(this).server();
        String cookie = CookieManager.getInstance().getCookie(base);
        if (cookie == null || cookie.isEmpty()) throw new Exception("signed out");
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setRequestProperty("Cookie", cookie);
        c.setRequestProperty("User-Agent", "elvevik-android");
        // Opening and closing the output stream sends a POST with an empty body.
        if ("POST".equals(method)) { c.setDoOutput(true); c.getOutputStream().close(); }
        int code = c.getResponseCode();
        // The connection is released before throwing, since the body is never read.
        if (code >= 300) { c.disconnect(); throw new Exception("http " + code); }
        StringBuilder b = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                c.getInputStream(), StandardCharsets.UTF_8))) {
            // Lines are joined without separators, which still parses as JSON.
            for (String s; (s = r.readLine()) != null; ) b.append(s);
        }
        // An empty body becomes an empty object, so callers' opt lookups fall back to their
        // defaults.
        return b.length() == 0 ? new JSONObject() : new JSONObject(b.toString());
    }

    @Override
    public void onDestroy() {
        // Cleared first so late count callbacks stop reposting the notification and listeners see
        // the stop.
        running = false;
        watching = 0;
        // Peers are closed before the track and source they send are disposed below.
        shutdownRtc();
        try {
            // Errors from stopCapture are swallowed so the disposals below still run.
            if (capturer != null) capturer.stopCapture();
        } catch (Exception ignored) {
        }
        if (capturer != null) capturer.dispose();
        if (source != null) source.dispose();
        if (textures != null) textures.dispose();
        // Runs after the capturer, source and texture helper are gone, as disposeRtc() requires.
        disposeRtc();
        changed();
        super.onDestroy();
    }
}
