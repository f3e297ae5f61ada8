package com.elvevik.camera;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The gateway client, authorized by the camera's token, and the app's saved settings.
 */
class Api {
    /** The gateway refused the token (HTTP 401): the phone has to be paired again. */
    static class Unauthorized extends Exception {
        Unauthorized() { super("http 401"); }
    }

    private final String server;
    private final String token;

    Api(String server, String token) {
        this.server = server;
        this.token = token;
    }

    /**
     * JSON request to the gateway. Fails on HTTP status >= 300, with Unauthorized for 401. An empty
     * reply yields an empty object.
     */
    JSONObject call(String method, String path, JSONObject body, int timeoutMs) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        if (code >= 300) {
            c.disconnect();
            if (code == 401) throw new Unauthorized();
            throw new Exception("http " + code);
        }
        StringBuilder b = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                c.getInputStream(), StandardCharsets.UTF_8))) {
            for (String s; (s = r.readLine()) != null; ) b.append(s);
        }
        return b.length() == 0 ? new JSONObject() : new JSONObject(b.toString());
    }

    /** The app's settings: its server, and the pairing that CameraActivity saves. */
    static class Prefs {
        /** The app's own server, used while no "server" setting is saved. */
        static final String SERVER = "https://cam.example.com";
        static final String FILE = "elvevik";

        private final SharedPreferences p;

        Prefs(Context c) {
            p = c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        }

        String server() {
            String s = p.getString("server", "");
            return s.isEmpty() ? SERVER : s;
        }

        String token() { return p.getString("token", ""); }

        String camera() { return p.getString("camera", ""); }

        /** Which camera streams: the back one unless the user flipped it. */
        boolean back() { return p.getBoolean("back", true); }

        void setBack(boolean back) { p.edit().putBoolean("back", back).apply(); }

        void setPairing(String token, String camera) {
            p.edit().putString("token", token).putString("camera", camera).apply();
        }
    }
}
