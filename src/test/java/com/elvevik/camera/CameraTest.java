package com.elvevik.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import gateway.Gateway;

/** The camera's jobs C1-C7: paired through MainActivity and CameraActivity, streaming to the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * The token the Gateway accepts; starting with any other, as refusedToken does with old-token,
     * ends in the disconnected status.
     */
    static final String TOKEN = "gateway-token";
    /**
     * A minimal receive-only video offer with one section (mid 0); viewers expects the answer to
     * mirror it as sendonly.
     */
    static final String OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=recvonly\r\n";
    final Application app = RuntimeEnvironment.getApplication();
    Gateway gateway;
    ServiceController<CameraService> service;

    @Before
    public void setUp() throws Exception {
        gateway = new Gateway(TOKEN, "session=owner");
        // commit writes synchronously, so the server setting is in place before any activity or
        // service reads it.
        app.getSharedPreferences(Api.Prefs.FILE, 0).edit().putString("server", gateway.url()).commit();
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // Two lenses so the service has a back camera to start on and a front one to flip to.
        shadowOf(cameras).addCamera("0", facing(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(cameras).addCamera("1", facing(CameraCharacteristics.LENS_FACING_FRONT));
    }

    @After
    public void tearDown() {
        // Tests that destroy the service themselves set the field to null so it isn't destroyed
        // twice.
        if (service != null) service.destroy();
        gateway.close();
    }

    static CameraCharacteristics facing(int lens) {
        // Characteristics with only the lens facing set, which is all these tests give the camera
        // manager.
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, lens);
        return c;
    }

    static void until(String what, BooleanSupplier done) {
        // Waits up to ten seconds of wall time; each pass runs 50 ms of main-looper time and
        // sleeps 50 ms so background threads progress. On timeout, or on an interrupt, the final
        // assert fails with the given label unless the condition has just turned true.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** The pairing link as the web page hands it to MainActivity, which opens the camera screen. */
    CameraActivity pair(String query) {
        MainActivity main = WebTest.open(WebTest.launcher());
        WebTest.follow(main, "intent://pair?" + query + "#Intent;scheme=elvevik;end");
        return Robolectric.buildActivity(CameraActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static View child(CameraActivity a, int i) {
        // Indexes the root LinearLayout under the content frame: 0 name, 1 state, 2 power, 3 flip.
        ViewGroup content = a.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(i);
    }

    /** Pairs, taps the camera button and runs the service from the intent that the screen started. */
    CameraService start(String token) {
        // Granting first makes the power tap start the service at once instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        child(pair("token=" + token + "&camera=Door"), 2).performClick();
        // Robolectric only records the started intent; building the service from it and calling
        // startCommand runs the ACTION_START path.
        service = Robolectric.buildService(CameraService.class, shadowOf(app).getNextStartedService());
        return service.create().startCommand(0, 1).get();
    }

    static Intent action(Notification n, int i) {
        // The Intent saved in the notification action's PendingIntent; index 0 is flip and 1 is
        // stop, as streaming asserts.
        return shadowOf(n.actions[i].actionIntent).getSavedIntent();
    }

    @Test
    public void pairing() {
        // No token: nothing saved and the error toast. Then the percent-encoded camera value is
        // decoded by getQueryParameter before saving.
        pair("camera=Door");
        assertEquals("", new Api.Prefs(app).token());
        assertEquals("", new Api.Prefs(app).camera());
        assertEquals("연결 링크가 올바르지 않아요. 웹에서 다시 연결해 주세요", ShadowToast.getTextOfLatestToast());

        pair("token=T1&camera=%EB%AC%B8");
        assertEquals("T1", new Api.Prefs(app).token());
        assertEquals("문", new Api.Prefs(app).camera());
    }

    @Test
    public void cameraScreen() {
        // An empty query pairs nothing, so the power tap starts no service and the name reads as
        // not paired.
        CameraActivity unpaired = pair("");
        child(unpaired, 2).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("아직 연결되지 않았어요", ((TextView) child(unpaired, 0)).getText().toString());

        CameraActivity a = pair("token=" + TOKEN + "&camera=Door");
        // The first tap only requests the permission; the callback with request code 1 then
        // re-runs toggle, which starts the service.
        child(a, 2).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA },
                new int[] { PackageManager.PERMISSION_GRANTED });
        Intent on = shadowOf(app).getNextStartedService();
        assertEquals(CameraService.ACTION_START, on.getAction());

        service = Robolectric.buildService(CameraService.class, on);
        service.create().startCommand(0, 1);
        // Waits for the service's report, then idles the main looper a second so the refresh loop
        // redraws the texts.
        until("reported", () -> gateway.reported().has("cameras"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("📷 Door", ((TextView) child(a, 0)).getText().toString());
        assertEquals("켜짐 · 보는 사람 0명", ((TextView) child(a, 1)).getText().toString());
        assertEquals("카메라 끄기", ((Button) child(a, 2)).getText().toString());
        // With the service running, flip sends ACTION_FLIP and power sends ACTION_STOP; these
        // intents are only checked, not delivered.
        child(a, 3).performClick();
        assertEquals(CameraService.ACTION_FLIP, shadowOf(app).getNextStartedService().getAction());
        child(a, 2).performClick();
        assertEquals(CameraService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void streaming() throws Exception {
        CameraService s = start(TOKEN);
        until("reported", () -> gateway.reported().has("cameras"));
        // The report names the paired camera and its facing, back by default from Prefs.
        assertEquals("{\"cameras\":[\"Door\"],\"facing\":{\"Door\":\"back\"}}", gateway.reported().toString());
        assertEquals("켜짐", CameraService.status);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(CameraService.ACTION_FLIP, action(n, 0).getAction());
        assertEquals(CameraService.ACTION_STOP, action(n, 1).getAction());
    }

    @Test
    public void refusedToken() {
        start("old-token");
        // A refused token leaves the service in its disconnected status rather than on.
        until("disconnected", () -> CameraService.status.equals("연결이 끊겼어요. 앱에서 다시 연결해 주세요"));
    }

    @Test
    public void notPaired() {
        // With no saved pairing, the service stops itself at once and never sets running.
        service = Robolectric.buildService(CameraService.class,
                new Intent(app, CameraService.class).setAction(CameraService.ACTION_START));
        assertTrue(shadowOf(service.create().startCommand(0, 1).get()).isStoppedBySelf());
        assertFalse(CameraService.running);
    }

    @Test
    public void viewers() throws Exception {
        start(TOKEN);
        until("reported", () -> gateway.reported().has("cameras"));
        // The Gateway passes the offer to the camera; its answer mirrors the video section as
        // sendonly and one viewer is counted, while an invalid SDP gets camera_offline.
        JSONObject answer = gateway.offer("Door", OFFER, 10000);
        assertTrue(answer.getString("sdp").contains("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=sendonly"));
        assertEquals(1, CameraService.watching);
        assertEquals("camera_offline", gateway.offer("Door", "not an offer", 10000).getString("error"));

        // Leaving by the answer's id closes that viewer and the count falls back to 0.
        gateway.leave(answer.getString("id"));
        until("closed", () -> CameraService.watching == 0);
    }

    @Test
    public void flipCommand() throws Exception {
        start(TOKEN);
        until("reported", () -> gateway.reported().has("cameras"));
        // A front command makes the service report front and save back=false in Prefs.
        gateway.command("Door", "front");
        until("flipped", () -> gateway.reported().toString().contains("\"front\""));
        assertFalse(new Api.Prefs(app).back());
    }

    @Test
    public void stop() throws Exception {
        CameraService s = start(TOKEN);
        until("reported", () -> gateway.reported().has("cameras"));
        // Delivers the notification's stop action as a second start command; after destroy the
        // Gateway report is empty, running is false, the status is off and the wake lock is
        // released.
        service.withIntent(action(shadowOf(s).getLastForegroundNotification(), 1)).startCommand(0, 2);
        assertTrue(shadowOf(s).isStoppedBySelf());
        service.destroy();
        service = null;
        until("deregistered", () -> gateway.reported().toString().equals("{\"cameras\":[],\"screens\":[]}"));
        assertFalse(CameraService.running);
        assertEquals("꺼짐", CameraService.status);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
