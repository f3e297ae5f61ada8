/*
 * Shows the paired camera's name, the streaming service's status and viewer count, and buttons to
 * start, stop and flip it. On create it builds the screen and saves any pair link from the
 * launching intent into Api.Prefs. While resumed, the refresh loop re-reads Prefs and
 * CameraService's static running, status and watching fields each second. Starting needs a saved
 * pairing and the camera permission, whose grant re-enters toggle; stop and flip go out as plain
 * service intents.
 */
package com.elvevik.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 카메라 화면: 페어링 링크(elvevik://pair?token=…&camera=…)를 저장하고,
 * CameraService를 켜고 끄고 뒤집는다.
 */
public class CameraActivity extends Activity {
    /**
     * Request code for the camera permission; onRequestPermissionsResult acts only on this code.
     */
    private static final int ASK_CAMERA = 1;
    private TextView name, state;
    private Button power;
    private LinearLayout root;
    /** Refreshes the texts every second while the screen is shown. */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            show();
            // Reposts itself on root, so the one run started in onResume keeps going until onPause
            // removes it.
            root.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.parseColor("#FFF7F2"));
        name = new TextView(this);
        state = new TextView(this);
        power = new Button(this);
        Button flip = new Button(this);
        name.setTextSize(22);
        name.setTextColor(Color.BLACK);
        state.setTextColor(Color.DKGRAY);
        flip.setText("🔄 뒤집기");
        power.setOnClickListener(v -> toggle());
        flip.setOnClickListener(v -> {
            // Flip is sent only while the service runs; otherwise the tap does nothing.
            if (CameraService.running) send(CameraService.ACTION_FLIP);
        });
        // The add order fixes the child indexes that tests look up: name 0, state 1, power 2, flip
        // 3.
        root.addView(name);
        root.addView(state);
        root.addView(power);
        root.addView(flip);
        setContentView(root);
        MainActivity.padForBars(root);
        pair(getIntent().getData());
    }

    /** Saves the pairing link's token and camera name; a link missing either saves nothing. */
    private void pair(Uri data) {
        // Only the host is checked, not the scheme; a launch without data returns quietly, with no
        // toast.
        if (data == null || !"pair".equals(data.getHost())) return;
        String token = data.getQueryParameter("token"), camera = data.getQueryParameter("camera");
        // Empty values count as missing, so pair?camera=Door shows the error toast and keeps the
        // old pairing.
        if (token == null || token.isEmpty() || camera == null || camera.isEmpty()) {
            Toast.makeText(this, "연결 링크가 올바르지 않아요. 웹에서 다시 연결해 주세요", Toast.LENGTH_LONG).show();
            return;
        }
        new Api.Prefs(this).setPairing(token, camera);
        Toast.makeText(this, "이 휴대폰이 카메라 '" + camera + "'(으)로 연결됐어요", Toast.LENGTH_SHORT).show();
    }

    private void show() {
        // An empty camera name, the Prefs default, means not paired yet.
        String camera = new Api.Prefs(this).camera();
        name.setText(camera.isEmpty() ? "아직 연결되지 않았어요" : "📷 " + camera);
        // An empty status reads as off; otherwise the service's own text shows, then the viewer
        // count.
        state.setText((CameraService.status.isEmpty() ? "꺼짐" : CameraService.status)
                + " · 보는 사람 " + CameraService.watching + "명");
        power.setText(CameraService.running ? "카메라 끄기" : "카메라 켜기");
    }

    private void toggle() {
        if (CameraService.running) { send(CameraService.ACTION_STOP); return; }
        Api.Prefs prefs = new Api.Prefs(this);
        if (prefs.token().isEmpty() || prefs.camera().isEmpty()) {
            Toast.makeText(this, "먼저 웹에서 이 휴대폰을 카메라로 연결해 주세요", Toast.LENGTH_LONG).show();
            return;
        }
        // Without the permission it asks and returns; a grant arrives in
        // onRequestPermissionsResult, which calls toggle again.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, ASK_CAMERA);
            return;
        }
        startForegroundService(new Intent(this, CameraService.class).setAction(CameraService.ACTION_START));
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] permissions, int[] results) {
        // A denial or an empty result array does nothing; the user has to tap again.
        if (req == ASK_CAMERA && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) toggle();
    }

    private void send(String action) {
        startService(new Intent(this, CameraService.class).setAction(action));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs once at once so texts are current on resume, which also starts the one-second loop.
        refresh.run();
    }

    @Override
    protected void onPause() {
        // Ends the loop so nothing refreshes while hidden; the next resume starts a fresh one.
        root.removeCallbacks(refresh);
        super.onPause();
    }
}
