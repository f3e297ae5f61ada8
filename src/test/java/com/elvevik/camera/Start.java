package com.elvevik.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a launcher tap does, with -Durl=… as its url extra, and prints the page it loads. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String url = System.getProperty("url", "");
        if (!url.isEmpty()) launch.putExtra(MainActivity.EXTRA_URL, url);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ViewGroup content = main.findViewById(android.R.id.content);
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        System.out.println(shadowOf(web).getLastLoadedUrl());
    }
}
