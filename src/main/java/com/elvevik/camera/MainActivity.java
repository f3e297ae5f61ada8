package com.elvevik.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 안심링크 웹앱을 띄우는 얇은 래퍼. 웹이 보내는 딥링크(intent://, elvevik://)는
 * 여기서 Android Intent로 번역해 준다.
 */
public class MainActivity extends Activity {
    static final String EXTRA_URL = "url";
    /**
     * These request codes let onActivityResult tell the file-picker result from the screen-consent
     * result.
     */
    private static final int PICK_FILES = 10;
    private static final int PICK_SCREEN = 11;
    /**
     * This holds the WebView callback that is waiting for picked files. It is answered and cleared
     * either in onActivityResult or when a newer chooser replaces it.
     */
    private ValueCallback<Uri[]> pending;
    /**
     * This holds the token from askScreen until the consent result arrives, and it is cleared
     * either way.
     */
    private String screenToken;
    private WebView web;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // 상태바를 라이트 배경으로 마감 — 어두운 시스템 아이콘이 베이지에서 보이게
        getWindow().setStatusBarColor(Color.parseColor("#FFF7F2"));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#FFF7F2"));
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#FFF7F2"));
        root.addView(web);
        setContentView(root);
        // The system bar and keyboard insets become padding on the root, so the WebView is laid
        // out inside them.
        padForBars(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // An app marker is appended to the default user agent, and download requests reuse this
        // same string.
        s.setUserAgentString(s.getUserAgentString() + " ElvevikApp/0.3");
        CookieManager.getInstance().setAcceptCookie(true);

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Every navigation goes through handle(). Returning false is the only way to let
                // the WebView load it.
                return handle(r.getUrl());
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // An older chooser that is still open gets null, so the page is not left waiting
                // when its callback is replaced.
                if (pending != null) pending.onReceiveValue(null);
                pending = cb;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                try { startActivityForResult(Intent.createChooser(i, "보낼 파일 고르기"), PICK_FILES); }
                catch (ActivityNotFoundException e) { pending = null; return false; }
                return true;
            }
        });
        // ScreenService calls this static hook to report state changes. runOnUiThread is needed
        // because WebView calls belong on the UI thread.
        ScreenService.listener = () -> runOnUiThread(this::screenState);
        // 웹뷰 안 다운로드도 이 기기의 다운로드 폴더로
        web.setDownloadListener((url, ua, cd, mime, len) -> download(url, ua, cd, mime));

        String start = getIntent().getStringExtra(EXTRA_URL);
        Uri data = getIntent().getData();
        // Only https data is taken as a start address. Other schemes fall back to the server's
        // /admin page.
        if (start == null && data != null && "https".equals(data.getScheme())) start = data.toString();
        // An outside address opens in the browser, and the WebView shows the admin page instead.
        if (start != null && !inApp(Uri.parse(start))) { openOutside(Uri.parse(start)); start = null; }
        if (start == null) start = new Api.Prefs(this).server() + "/admin";
        web.loadUrl(start);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The rules match onCreate, except that with no usable address the current page stays as
        // it is.
        String url = intent.getStringExtra(EXTRA_URL);
        if (url == null && intent.getData() != null && "https".equals(intent.getData().getScheme()))
            url = intent.getData().toString();
        if (url == null) return;
        if (inApp(Uri.parse(url))) web.loadUrl(url);
        else openOutside(Uri.parse(url));
    }

    /** 앱 안 웹뷰에서 열어도 되는 주소인지: 안심링크 서버, 그 app. 주소, 카카오. */
    private boolean inApp(Uri uri) {
        // This accepts only http(s) addresses. Allowed hosts are the server's own host, kakao.com
        // and its subdomains, and "app." followed by the server host or its parent domain. For an
        // own host "a.b.c", both "app.a.b.c" and "app.b.c" pass. For "b.c", the parent "c" has no
        // inner dot, so only "app.b.c" passes.
        String scheme = uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) return false;
        String h = uri.getHost();
        if (h == null || h.isEmpty()) return false;
        String own = Uri.parse(new Api.Prefs(this).server()).getHost();
        if (h.equals(own) || h.equals("kakao.com") || h.endsWith(".kakao.com")) return true;
        // A null own host happens when the saved server does not parse, and it rejects every
        // "app." host.
        if (own == null || !h.startsWith("app.")) return false;
        int dot = own.indexOf('.');
        String parent = dot >= 0 ? own.substring(dot + 1) : "";
        return h.equals("app." + own) || (parent.indexOf('.') > 0 && h.equals("app." + parent));
    }

    /** 앱 밖 주소는 기본 브라우저로 넘긴다. */
    private void openOutside(Uri uri) {
        String scheme = uri.getScheme();
        // Non-web schemes are dropped without any message, and a missing browser is ignored.
        if (!"http".equals(scheme) && !"https".equals(scheme)) return;
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException ignored) {}
    }

    @SuppressLint("NewApi")       // Insets는 API 30+ 경로에서만 쓴다
    static void padForBars(View root) {
        // Android 30 and later also pad for the keyboard and the display cutout. Older versions
        // use the system window insets. The insets are returned unchanged so that child views
        // still receive them.
        root.setOnApplyWindowInsetsListener((v, ins) -> {
            int l, t, r, b;
            if (Build.VERSION.SDK_INT >= 30) {
                // 키보드(IME)·노치까지 포함 — 안 그러면 입력칸이 키보드 밑에 깔린다
                Insets i = ins.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
                l = i.left; t = i.top; r = i.right; b = i.bottom;
            } else {
                l = ins.getSystemWindowInsetLeft(); t = ins.getSystemWindowInsetTop();
                r = ins.getSystemWindowInsetRight(); b = ins.getSystemWindowInsetBottom();
            }
            v.setPadding(l, t, r, b);
            return ins;
        });
        // This asks for a first insets pass now instead of waiting for the next layout change.
        root.requestApplyInsets();
    }

    /** 안심링크 자기 페이지에서만 화면 공유를 허용. */
    private boolean ownPage() {
        // The current page's host must equal the server host exactly. The app. and kakao hosts
        // that inApp allows do not count, and a WebView with no page loaded yet also fails.
        String u = web.getUrl();
        if (u == null) return false;
        String h = Uri.parse(u).getHost();
        return h != null && h.equals(Uri.parse(new Api.Prefs(this).server()).getHost());
    }

    /** elvevik://screen — 동의창을 띄우고 통과하면 서비스를 시작한다. */
    private void askScreen(String token) {
        if (token == null || token.isEmpty()) return;  // 토큰 없는 화면 공유 요청은 받지 않는다
        if (ScreenService.running) { screenState(); return; }  // 이미 돌고 있으면 동의창을 다시 띄우지 않는다
        // The token is kept here for onActivityResult.
        screenToken = token;
        MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try { startActivityForResult(mpm.createScreenCaptureIntent(), PICK_SCREEN); }
        catch (ActivityNotFoundException e) {
            // If no consent screen can be shown, the page is told 'fail'.
            web.evaluateJavascript("window.__ansimScreen && __ansimScreen('fail')", null);
        }
    }

    private void screenState() {
        // The hook check makes this call a no-op on pages that do not define __ansimScreen.
        web.evaluateJavascript("window.__ansimScreen && __ansimScreen('"
                + (ScreenService.running ? "on" : "off") + "')", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 서비스가 멈춘 채 복귀해도 웹의 버튼 상태가 맞도록
        if (web != null) web.postDelayed(this::screenState, 300);
    }

    private void download(String url, String ua, String cd, String mime) {
        // DownloadManager takes only http(s); a blob: or data: file that the page made would throw.
        if (!URLUtil.isNetworkUrl(url)) {
            Toast.makeText(this, "이 파일은 앱에서 받을 수 없어요", Toast.LENGTH_SHORT).show();
            return;
        }
        // The UTF-8 filename* value is preferred. Otherwise the name is guessed from the URL, the
        // header and the MIME type.
        String name = fileName(cd);
        if (name == null) name = URLUtil.guessFileName(url, cd, mime);
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
        // DownloadManager fetches the file outside the WebView, so the cookies and the user agent
        // are copied over explicitly.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) r.addRequestHeader("Cookie", cookie);     // 세션 쿠키를 실어야 인증된 링크가 받아진다
        r.addRequestHeader("User-Agent", ua);
        r.setTitle(name);
        r.setDescription("안심링크에서 받는 중");
        r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file is saved in the public Downloads folder under the chosen name.
        r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
        Toast.makeText(this, "다운로드 폴더에 저장하고 있어요: " + name, Toast.LENGTH_SHORT).show();
    }

    /** Content-Disposition에서 UTF-8 파일명을 꺼낸다 */
    static String fileName(String cd) {
        if (cd == null) return null;
        Matcher m = Pattern
                .compile("filename\\*=UTF-8''([^;]+)", Pattern.CASE_INSENSITIVE).matcher(cd);
        if (m.find()) try {
            String dec = URLDecoder.decode(m.group(1).replace("+", "%2B"), StandardCharsets.UTF_8.name());
            dec = dec.replaceAll("[/\\\\:*?\"<>|]", "_");   // 경로 구분자·파일명 금지 문자는 _로 바꾼다
            return dec.isEmpty() ? null : dec;
        } catch (Exception e) {}
        return null;
    }

    // elvevik:// 같은 딥링크를 앱의 Intent로 번역한다.
    // elvevik://screen?token= 같은 화면 공유 요청도 여기서 받는다.
    private boolean handle(Uri uri) {
        // A null scheme or host becomes "" so that the equals checks below cannot throw.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        String host = uri.getHost() == null ? "" : uri.getHost();

        if (scheme.equals("elvevik") && (host.equals("screen") || host.equals("screen-stop") || host.equals("screen-state"))) {
            // Screen links from other pages are still consumed by returning true, but they do
            // nothing.
            if (ownPage()) {
                if (host.equals("screen-stop")) stopService(new Intent(this, ScreenService.class));
                else if (host.equals("screen-state")) screenState();
                else askScreen(uri.getQueryParameter("token"));
            }
            return true;
        }
        if (scheme.equals("elvevik") && host.equals("camera")) {
            startActivity(new Intent(this, CameraActivity.class));
            return true;
        }
        // intent:// URL은 Intent로 풀어 페어링과 공유만 처리한다
        if (scheme.equals("intent") || scheme.equals("elvevik")) {
            try {
                Intent in = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                Uri data = in.getData();
                if (data != null && "pair".equals(data.getHost())) {
                    // 페어링 링크는 카메라 화면으로 넘긴다
                    in = new Intent(this, CameraActivity.class)
                            .setData(Uri.parse("elvevik://pair?" + data.getEncodedQuery()))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(in);
                    return true;
                }
                if (Intent.ACTION_SEND.equals(in.getAction())) {
                    String text = in.getStringExtra(Intent.EXTRA_TEXT);
                    if (text != null)
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "받는 사람에게 보내기"));
                    return true;
                }
            } catch (Exception ignored) {}
            return true;
        }
        if (scheme.equals("http") || scheme.equals("https")) {
            // Allowed addresses load in the WebView, and all others open in the browser.
            if (inApp(uri)) return false;
            try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException ignored) {}
            return true;
        }
        // Any other scheme goes to the system viewer, and the WebView load is always cancelled.
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException ignored) {}
        return true;
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == PICK_SCREEN) {
            // This needs RESULT_OK, the consent data and a stored token. ScreenService gets all
            // three, and the page is asked for the state again after a delay.
            if (res == RESULT_OK && data != null && screenToken != null) {
                startForegroundService(new Intent(this, ScreenService.class)
                        .putExtra(ScreenService.EXTRA_CODE, res)
                        .putExtra(ScreenService.EXTRA_DATA, data)
                        .putExtra(ScreenService.EXTRA_TOKEN, screenToken));
                web.postDelayed(this::screenState, 1500);
            } else {
                web.evaluateJavascript("window.__ansimScreen && __ansimScreen('cancel')", null);
            }
            screenToken = null;
            return;
        }
        // A file result is ignored if no callback is still waiting.
        if (req != PICK_FILES || pending == null) return;
        Uri[] results = null;
        // A multi-selection arrives as ClipData and a single file as getData. A cancel sends null,
        // which the page reads as no files.
        if (res == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                results = new Uri[clip.getItemCount()];
                for (int i = 0; i < results.length; i++) results[i] = clip.getItemAt(i).getUri();
            } else if (data.getData() != null) {
                results = new Uri[] { data.getData() };
            }
        }
        pending.onReceiveValue(results);
        pending = null;
    }

    @Override
    protected void onDestroy() {
        // The static hook's lambda captures this activity, so it is cleared here to keep
        // ScreenService from holding onto a destroyed activity.
        ScreenService.listener = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first goes back through the WebView's history and closes the activity only when
        // there is none left.
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }
}
