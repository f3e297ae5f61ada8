package com.elvevik.camera;

import static com.elvevik.camera.CameraTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import gateway.Gateway;

/** Screen sharing, S1 and S2: started from MainActivity's page, serving through the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    final Application app = RuntimeEnvironment.getApplication();
    Gateway gateway;
    MainActivity main;
    ServiceController<ScreenService> service;

    @Before
    public void setUp() throws Exception {
        // Same token as CameraTest, so the service's registration is accepted; the session value
        // matches the cookie approvals sets.
        gateway = new Gateway(CameraTest.TOKEN, "session=owner");
        app.getSharedPreferences(Api.Prefs.FILE, 0).edit().putString("server", gateway.url()).commit();
        // Clears cookies left by earlier tests, so sharing runs signed out and approvals sets its
        // own.
        CookieManager.getInstance().removeAllCookies(null);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        gateway.close();
    }

    /** The page's share link, the user's consent, and the service run from the intent that followed. */
    ScreenService share() {
        main = WebTest.open(WebTest.launcher());
        WebTest.follow(main, "elvevik://screen?token=" + CameraTest.TOKEN);
        // Answers the consent activity with RESULT_OK, which makes MainActivity start
        // ScreenService with the grant and token.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());
        service = Robolectric.buildService(ScreenService.class, shadowOf(app).getNextStartedService());
        ScreenService s = service.create().startCommand(0, 1).get();
        // Returns only after the service has registered its screen.
        until("reported", () -> gateway.reported().has("screens"));
        return s;
    }

    @Test
    public void sharing() throws Exception {
        ScreenService s = share();
        // The screen registers under a fixed name, with no camera.
        assertEquals("{\"cameras\":[],\"screens\":[\"화면\"]}", gateway.reported().toString());
        // The guard in the script skips the call when the page defines no __ansimScreen hook.
        until("page told on", () -> "window.__ansimScreen && __ansimScreen('on')"
                .equals(shadowOf(WebTest.web(main)).getLastEvaluatedJavascript()));
        // A viewer's offer gets a sendonly answer, and the notification title's viewer count moves
        // to one.
        assertTrue(gateway.offer("화면", CameraTest.OFFER, 10000).getString("sdp").contains("a=sendonly"));
        until("watcher counted", () -> shadowOf(s).getLastForegroundNotification().extras
                .getString(Notification.EXTRA_TITLE).endsWith("보는 사람 1명"));

        Notification n = shadowOf(s).getLastForegroundNotification();
        // The notification's first action stops sharing; afterwards the Gateway lists nothing and
        // the page is told off.
        service.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(s).isStoppedBySelf());
        service.destroy();
        service = null;
        until("deregistered", () -> gateway.reported().toString().equals("{\"cameras\":[],\"screens\":[]}"));
        until("page told off", () -> "window.__ansimScreen && __ansimScreen('off')"
                .equals(shadowOf(WebTest.web(main)).getLastEvaluatedJavascript()));
        assertFalse(ScreenService.running);
        assertEquals("signed out: no alerts asked", 0, gateway.alertPolls());
    }

    @Test
    public void approvals() throws Exception {
        // The session cookie on the WebView is what lets the service ask the Gateway for share
        // requests.
        CookieManager.getInstance().setCookie(gateway.url(), "session=owner");
        // A request already waiting when sharing starts gets no notification; only one arriving
        // after the first poll does.
        gateway.waiting("old", "지민", "지난 여행");
        ScreenService s = share();
        until("first poll", () -> gateway.alertPolls() > 0);
        gateway.waiting("sh1", "민수", "가족 사진");
        NotificationManager nm = s.getSystemService(NotificationManager.class);
        // Each request's notification id is its id's hashCode, so the test can look up the new one
        // and check the old one is absent.
        until("asked", () -> shadowOf(nm).getNotification("sh1".hashCode()) != null);
        assertNull(shadowOf(nm).getNotification("old".hashCode()));
        Notification ask = shadowOf(nm).getNotification("sh1".hashCode());
        assertEquals("🙋 민수님이 화면을 보려고 해요", ask.extras.getString(Notification.EXTRA_TITLE));

        // The first action approves; the Gateway records it and the notification is cancelled.
        service.withIntent(shadowOf(ask.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        until("approved", () -> gateway.approved("sh1"));
        until("notification gone", () -> shadowOf(nm).getNotification("sh1".hashCode()) == null);
    }
}
