/*
 * Keeps a WebRTC camera capture running as a foreground service, even with the screen off, and
 * drives it with start, stop and flip intents. On start it reads the saved prefs, builds the Api
 * client, posts an ongoing notification, takes a partial wake lock and opens the camera, and only
 * then calls startLoops from RtcService. The package-level static fields running, watching and
 * status expose the service's state. A flip can come from the notification button or from a server
 * command through onCommands. After each switch the new facing is saved and reported back to the
 * server.
 */
package com.elvevik.camera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;

/**
 * 백그라운드에서도 송출되는 카메라. WebRTC 세션은 RtcService가 담당.
 * 화질: 720p · 20fps.
 */
public class CameraService extends RtcService {
    /**
     * The notification's PendingIntents send these action strings. A null intent or any other
     * action falls through to the start path.
     */
    static final String ACTION_START = "start", ACTION_STOP = "stop", ACTION_FLIP = "flip";
    private static final String CHANNEL = "camera";
    /**
     * This is set only after the camera has started, and it is cleared first in onDestroy. Because
     * it is volatile, readers on other threads see each write.
     */
    static volatile boolean running;
    /**
     * This holds the last count given to onWatching and is reset to 0 in onDestroy.
     */
    static volatile int watching;
    /**
     * This holds the user-facing status text and stays empty until the first start attempt.
     */
    static volatile String status = "";

    private Api.Prefs prefs;
    private CameraVideoCapturer capturer;
    private SurfaceTextureHelper textures;
    private VideoSource source;

    private PowerManager.WakeLock wake;

    @Override void onWatching(int n) { watching = n; }
    // A report that returns after onDestroy must not overwrite its "꺼짐".
    @Override void onStatus(String s) { if (running) status = s; }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent, as happens when the system restarts a sticky service, counts as a start.
        String act = intent != null ? intent.getAction() : ACTION_START;
        // Stop returns NOT_STICKY so that the system does not recreate the service after stopSelf.
        if (ACTION_STOP.equals(act)) { stopSelf(); return START_NOT_STICKY; }
        if (ACTION_FLIP.equals(act)) { flip(); return START_STICKY; }
        // A repeated start is ignored so that the camera, notification and wake lock are not set
        // up twice.
        if (running) return START_STICKY;

        prefs = new Api.Prefs(this);
        // Both a token and a camera name are required. If either is empty, the service quits
        // before going foreground or taking the wake lock.
        if (prefs.token().isEmpty() || prefs.camera().isEmpty()) { stopSelf(); return START_NOT_STICKY; }
        api = new Api(prefs.server(), prefs.token());

        startForegroundNow();
        wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "elvevik:camera");
        // The wake lock has no timeout. Only onDestroy releases it.
        wake.acquire();                       // 송출하는 동안은 잠들지 않음

        try {
            // Any RuntimeException here, including "no camera", keeps running false. onDestroy
            // then leaves this failure message in place.
            startCamera();
        } catch (RuntimeException e) {
            Log.e(TAG, "camera", e);
            status = "카메라를 켜지 못했어요";
            stopSelf();
            return START_NOT_STICKY;
        }
        // running must be set before startLoops, because onStatus drops reports while running is
        // false.
        running = true;
        status = "켜짐";
        startLoops();
        return START_STICKY;
    }

    private void startForegroundNow() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creating the channel on every start is allowed, since Android keeps an existing channel
        // that has the same id.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "카메라", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, CameraActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // The distinct request codes 1 and 2 keep the stop and flip PendingIntents apart.
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, CameraService.class).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent flip = PendingIntent.getService(this, 2,
                new Intent(this, CameraService.class).setAction(ACTION_FLIP), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("안심링크 카메라 켜짐 · " + prefs.camera())
                .setContentText("화면을 꺼도 계속 찍어요. 영상은 저장되지 않아요.")
                .setContentIntent(open).setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "🔄 뒤집기", flip).build())
                .addAction(new Notification.Action.Builder(null, "끄기", stop).build())
                .build();
        // 카메라를 쓰는 포그라운드 서비스로 선언 (Android 10+)
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);
        else startForeground(1, n);
    }

    /**
     * This picks the first device whose facing matches prefs.back(), and otherwise falls back to
     * device 0. For example, if the back camera is wanted but the device has only a front camera,
     * device 0 is used. It throws only when no camera exists. The textures and the source must
     * exist before initialize, which must run before startCapture.
     */
    private void startCamera() {
        initFactory();
        Camera2Enumerator en = new Camera2Enumerator(this);
        String chosen = null;
        for (String name : en.getDeviceNames())
            if (en.isBackFacing(name) == prefs.back()) { chosen = name; break; }
        if (chosen == null && en.getDeviceNames().length > 0) chosen = en.getDeviceNames()[0];
        if (chosen == null) throw new RuntimeException("no camera");

        capturer = en.createCapturer(chosen, null);
        textures = SurfaceTextureHelper.create("elvevik-camera", egl.getEglBaseContext());
        source = factory.createVideoSource(false);
        capturer.initialize(textures, this, source.getCapturerObserver());
        // The arguments are the requested width, height and frame rate.
        capturer.startCapture(1280, 720, 20);     // HD 20fps

        // The track is created last, so it wraps a source that is already being fed frames.
        track = factory.createVideoTrack("camera", source);
    }

    /**
     * This does nothing before the camera has started. The switch is asynchronous, so prefs.back
     * is updated only in the callback, where front=true means the back setting becomes false.
     */
    private void flip() {
        if (capturer == null) return;
        capturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override public void onCameraSwitchDone(boolean front) {
                prefs.setBack(!front);
                // The report runs on the work executor only if that executor exists, and any
                // failure is dropped.
                if (work != null) work.execute(() -> { try { report(); } catch (Exception ignored) {} });
            }
            @Override public void onCameraSwitchError(String s) { Log.w(TAG, "flip: " + s); }
        });
    }

    @Override
    void report() throws Exception {
        // This sends the single camera name and its facing, for example
        // {"cameras":["hall"],"facing":{"hall":"back"}}.
        api.call("POST", "/v0/gateway/cameras",
                new JSONObject().put("cameras", new JSONArray().put(prefs.camera()))
                        .put("facing", new JSONObject().put(prefs.camera(), prefs.back() ? "back" : "front")), 15000);
    }

    @Override
    void onCommands(JSONArray commands) throws Exception {
        // Commands for other camera names are skipped. Any facing other than "back", including a
        // missing one, counts as front, and a flip happens only when it differs from the saved
        // setting.
        for (int i = 0; i < commands.length(); i++) {
            JSONObject c = commands.getJSONObject(i);
            if (!prefs.camera().equals(c.optString("camera"))) continue;
            boolean wantBack = "back".equals(c.optString("facing"));
            if (wantBack != prefs.back()) flip();
        }
    }

    @Override
    public void onDestroy() {
        // A start that failed keeps its message; only a camera that ran reads "꺼짐".
        boolean ran = running;
        running = false; watching = 0; if (ran) status = "꺼짐";
        shutdownRtc();
        try { if (capturer != null) capturer.stopCapture(); } catch (InterruptedException ignored) {}
        if (capturer != null) capturer.dispose();
        if (source != null) source.dispose();
        if (textures != null) textures.dispose();
        disposeRtc();
        // wake is null when a stop or a failed prefs check came before any start.
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }
}
