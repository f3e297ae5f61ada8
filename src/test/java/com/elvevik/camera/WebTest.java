/*
 * Robolectric tests for MainActivity's WebView wrapper, with the saved server set to a fixed
 * localhost address before each test. Static helpers launch the activity from the package's launch
 * intent, find the WebView as the first child of the content root, and feed links to the
 * WebViewClient's shouldOverrideUrlLoading as the page would; CameraTest, ScreenTest and Start
 * reuse them. Tests cover the start page, links from new intents and from the page, file chooser
 * answers, downloads, the screen-sharing bridge, back navigation and inset padding.
 */
package com.elvevik.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The web wrapper's jobs W1-W8, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
    /**
     * Plain http, yet startPage shows that an https link to the same host and port still opens
     * inside the app, so matching goes by host rather than scheme.
     */
    static final String SERVER = "http://localhost:8080";
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void localServer() {
        // commit so the setting is stored before MainActivity's onCreate reads it.
        app.getSharedPreferences(Api.Prefs.FILE, 0).edit().putString("server", SERVER).commit();
    }

    static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        // The package's own launch intent, carrying no url extra, so MainActivity opens its
        // default page.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    static MainActivity open(Intent start) {
        // setup drives the activity through create, start and resume, so the WebView has loaded
        // its first page.
        return Robolectric.buildActivity(MainActivity.class, start).setup().get();
    }

    static WebView web(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // The WebView is child 0 of the layout under the content frame; paddedForBars takes its
        // parent as the padded root.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** A link that the page follows, as the WebView hands it to the app. */
    static boolean follow(MainActivity a, String url) {
        // A main-frame GET with a gesture and no redirect; the result is true when MainActivity
        // takes the link itself and false when the WebView should load it.
        WebResourceRequest r = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), r);
    }

    static String loaded(MainActivity a) {
        // The last URL the WebView was asked to load, as recorded by its shadow.
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    @Test
    public void startPage() {
        // Default page is /admin on the saved server, a url extra replaces it, a same-host VIEW
        // link loads even over https, and another host keeps /admin while the link goes out in a
        // VIEW intent.
        assertEquals(SERVER + "/admin", loaded(open(launcher())));
        assertEquals(SERVER + "/shares/7", loaded(open(launcher().putExtra("url", SERVER + "/shares/7"))));
        assertEquals("https://localhost:8080/a", loaded(open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost:8080/a")))));
        MainActivity outside = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.org/x")));
        assertEquals(SERVER + "/admin", loaded(outside));
        assertEquals("https://other.org/x", shadowOf(outside).getNextStartedActivity().getDataString());
    }

    @Test
    public void newLink() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        // A new intent to the open activity loads its url extra; an outside link keeps the current
        // page and is handed to another app.
        c.newIntent(new Intent().putExtra("url", SERVER + "/shares"));
        assertEquals(SERVER + "/shares", loaded(c.get()));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.org/y")));
        assertEquals(SERVER + "/shares", loaded(c.get()));
        assertEquals("https://other.org/y", shadowOf(c.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void pageLinks() {
        MainActivity a = open(launcher());
        // false means the WebView loads the link itself: the server's own pages and the external
        // login address stay in the app and start nothing.
        assertFalse(follow(a, SERVER + "/shares"));
        assertFalse(follow(a, "https://accounts.kakao.com/login"));
        assertNull(shadowOf(a).getNextStartedActivity());

        // Any other host, and a mailto link, are passed on as VIEW intents with the link as data.
        assertTrue(follow(a, "https://other.org/z"));
        assertEquals("https://other.org/z", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(follow(a, "mailto:help@example.com"));
        assertEquals("mailto:help@example.com", shadowOf(a).getNextStartedActivity().getDataString());

        assertTrue(follow(a, "elvevik://camera"));
        assertEquals(CameraActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(follow(a, "intent://pair?token=T1&camera=Door#Intent;scheme=elvevik;end"));
        Intent pair = shadowOf(a).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), pair.getComponent().getClassName());
        assertEquals("elvevik://pair?token=T1&camera=Door", pair.getDataString());
        assertTrue(follow(a, "elvevik://pair?token=T2&camera=Hall"));
        assertEquals("elvevik://pair?token=T2&camera=Hall", shadowOf(a).getNextStartedActivity().getDataString());

        // A generic intent: link is wrapped in a chooser, with its extras kept on the inner
        // intent.
        assertTrue(follow(a, "intent:#Intent;action=android.intent.action.SEND;S.android.intent.extra.TEXT=hello;end"));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));

        // An intent: link for any other scheme is still taken, so the WebView doesn't load it, yet
        // it starts nothing.
        assertTrue(follow(a, "intent://x#Intent;scheme=other;end"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void fileUpload() {
        MainActivity a = open(launcher());
        WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        Uri one = Uri.parse("content://files/1"), two = Uri.parse("content://files/2");

        // The picker allows several files; a result carrying ClipData yields all its URIs in
        // order.
        chrome.onShowFileChooser(web(a), answers::add, null);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent get = picker.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(get.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData both = ClipData.newRawUri("", one);
        both.addItem(new ClipData.Item(two));
        Intent several = new Intent();
        several.setClipData(both);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[] { one, two }, answers.get(0));

        chrome.onShowFileChooser(web(a), answers::add, null);
        // The same picker intent takes the result again; a single data URI becomes a one-element
        // array.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(two));
        assertArrayEquals(new Uri[] { two }, answers.get(1));

        chrome.onShowFileChooser(web(a), answers::add, null);
        // A cancel answers null, so the page's callback is not left waiting.
        shadowOf(a).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));

        // Opening a second chooser while one waits adds exactly one null answer, so only one
        // callback stays open.
        chrome.onShowFileChooser(web(a), answers::add, null);
        chrome.onShowFileChooser(web(a), answers::add, null);
        assertEquals(4, answers.size());
        assertNull(answers.get(3));
    }

    @Test
    public void download() {
        MainActivity a = open(launcher());
        // The page's cookie for the server is copied onto the download request along with the user
        // agent.
        CookieManager.getInstance().setCookie(SERVER, "session=abc");
        // The name comes from the UTF-8 filename* value, percent-decoded, with its slash made an
        // underscore and plus kept as is; it becomes both the title and the Downloads file name.
        shadowOf(web(a)).getDownloadListener().onDownloadStart(SERVER + "/files/1", "UA ElvevikApp/0.3",
                "attachment; filename*=UTF-8''%EC%82%AC%EC%A7%84%20a+b%2F1.jpg", "image/jpeg", 10);
        DownloadManager dm = a.getSystemService(DownloadManager.class);
        DownloadManager.Request r = shadowOf(dm).getRequest(0);
        List<Pair<String, String>> headers = shadowOf(r).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("Cookie", "session=abc")));
        assertTrue(headers.contains(Pair.create("User-Agent", "UA ElvevikApp/0.3")));
        assertEquals("사진 a+b_1.jpg", shadowOf(r).getTitle());
        assertTrue(shadowOf(r).getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/사진 a+b_1.jpg"));
        assertEquals("다운로드 폴더에 저장하고 있어요: 사진 a+b_1.jpg", ShadowToast.getTextOfLatestToast());

        // Without a content disposition the name is the URL's last path segment.
        shadowOf(web(a)).getDownloadListener().onDownloadStart(SERVER + "/files/report.pdf", "UA", null, "application/pdf", 10);
        assertEquals("report.pdf", shadowOf(shadowOf(dm).getRequest(1)).getTitle());

        // A file that the page made in script has a blob: URL, which DownloadManager can't fetch.
        shadowOf(web(a)).getDownloadListener().onDownloadStart("blob:" + SERVER + "/7f3a", "UA", null, "image/png", 10);
        // The blob download adds no request, so the count stays at two, and a toast says the file
        // can't be fetched.
        assertEquals(2, shadowOf(dm).getRequestCount());
        assertEquals("이 파일은 앱에서 받을 수 없어요", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenSharing() {
        MainActivity a = open(launcher());
        // A screen link with a token asks for capture consent; RESULT_OK starts ScreenService
        // carrying the result code, the result Intent and the token.
        assertTrue(follow(a, "elvevik://screen?token=T"));
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent grant = new Intent();
        shadowOf(a).receiveResult(consent, Activity.RESULT_OK, grant);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ScreenService.class.getName(), start.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, start.getIntExtra("code", 0));
        assertEquals(grant, start.getParcelableExtra("data"));
        assertEquals("T", start.getStringExtra("token"));

        assertTrue(follow(a, "elvevik://screen?token=T"));
        // A refused consent tells the page cancel through its __ansimScreen hook.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("window.__ansimScreen && __ansimScreen('cancel')", shadowOf(web(a)).getLastEvaluatedJavascript());
        // With no sharing running, screen-state reports off to the page.
        assertTrue(follow(a, "elvevik://screen-state"));
        assertEquals("window.__ansimScreen && __ansimScreen('off')", shadowOf(web(a)).getLastEvaluatedJavascript());
        assertTrue(follow(a, "elvevik://screen-stop"));
        assertEquals(ScreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Neither a token-less screen link nor a token link after the WebView moved to another
        // host starts a consent request.
        assertTrue(follow(a, "elvevik://screen"));
        web(a).loadUrl("https://accounts.kakao.com/login");
        assertTrue(follow(a, "elvevik://screen?token=T"));
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void backWalksHistory() {
        MainActivity a = open(launcher());
        shadowOf(web(a)).setCanGoBack(true);
        // With history, back goes back in the WebView and the activity stays; without it, back
        // finishes the activity.
        a.onBackPressed();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web(a)).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void paddedForBars() {
        View root = (View) web(open(launcher())).getParent();
        // System bars give 40 top and 20 bottom and the keyboard 300 bottom; the root takes the
        // top bar and the larger bottom value, 300.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 20))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        assertEquals(40, root.getPaddingTop());
        assertEquals(300, root.getPaddingBottom());
    }
}
