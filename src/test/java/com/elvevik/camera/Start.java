package com.elvevik.camera;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as a launcher tap does, with -Durl=… as its url extra, and prints the page it loads. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Intent launch = WebTest.launcher();
        String url = System.getProperty("url", "");
        if (!url.isEmpty()) launch.putExtra(MainActivity.EXTRA_URL, url);
        System.out.println(WebTest.loaded(WebTest.open(launch)));
    }
}
