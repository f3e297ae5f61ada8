/*
 * Stand-in for the app's server, which can't be had here: its WebRTC gateway and the owner's
 * alerts and share approvals, served on 127.0.0.1 at a free port. It knows one gateway token and
 * one session cookie. The viewer's and owner's side are plain methods for tests and runs.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class Gateway implements AutoCloseable {
    private final HttpServer http;
    private final String token, cookie;
    /** What the device last reported: cameras, facing and screens. */
    private JSONObject reported = new JSONObject();
    private final List<JSONObject> offers = new ArrayList<>(), commands = new ArrayList<>();
    /** Offer id to the device's answer or error, null while unanswered. */
    private final Map<String, JSONObject> answers = new HashMap<>();
    private final Set<String> left = new HashSet<>(), approved = new HashSet<>();
    private final List<JSONObject> alerts = new ArrayList<>();
    private int alertPolls;

    public Gateway(String token, String cookie) throws IOException {
        this.token = token;
        this.cookie = cookie;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    public synchronized JSONObject reported() {
        return reported;
    }

    /** A viewer's offer for a reported camera or screen; waits for the device's answer or error. */
    public synchronized JSONObject offer(String name, String sdp, long waitMs) throws Exception {
        if (!names("cameras").contains(name) && !names("screens").contains(name))
            throw new IllegalStateException(name + " is not reported");
        String id = "s" + (answers.size() + 1);
        answers.put(id, null);
        offers.add(new JSONObject().put("id", id).put("sdp", sdp));
        notifyAll();
        long end = System.currentTimeMillis() + waitMs;
        while (answers.get(id) == null && System.currentTimeMillis() < end)
            wait(Math.max(1, end - System.currentTimeMillis()));
        return answers.get(id);
    }

    /** The viewer of this stream left: its id comes back in the next check's close list. */
    public synchronized void leave(String id) {
        left.add(id);
    }

    public synchronized void command(String camera, String facing) throws Exception {
        commands.add(new JSONObject().put("camera", camera).put("facing", facing));
        notifyAll();
    }

    /** A viewer waits for the owner's approval of a share. */
    public synchronized void waiting(String shareId, String recipient, String title) throws Exception {
        alerts.add(new JSONObject().put("kind", "waiting").put("share_id", shareId)
                .put("recipient", recipient).put("title", title));
    }

    public synchronized boolean approved(String shareId) {
        return approved.contains(shareId);
    }

    public synchronized int alertPolls() {
        return alertPolls;
    }

    private List<String> names(String key) {
        List<String> out = new ArrayList<>();
        JSONArray a = reported.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    private void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), query = x.getRequestURI().getQuery();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        JSONObject out = new JSONObject();
        try {
            if (path.startsWith("/v0/gateway/")) {
                if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) code = 401;
                else out = gateway(path.substring(12), query, body);
            } else {
                String c = x.getRequestHeaders().getFirst("Cookie");
                if (c == null || !c.contains(cookie)) code = 401;
                else out = owner(path, query);
            }
        } catch (Exception e) {
            code = 400;
        }
        if (out == null) code = 404;
        byte[] reply = code == 200 ? out.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        x.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(reply);
        }
    }

    private JSONObject gateway(String call, String query, String body) throws Exception {
        switch (call) {
            case "cameras":
                synchronized (this) { reported = new JSONObject(body); }
                return new JSONObject();
            case "offers":
                return poll(query != null && query.startsWith("wait=") ? Integer.parseInt(query.substring(5)) : 0);
            case "answer":
                JSONObject a = new JSONObject(body);
                synchronized (this) {
                    if (!answers.containsKey(a.getString("id"))) return null;
                    answers.put(a.getString("id"), a);
                    notifyAll();
                }
                return new JSONObject();
            case "check":
                JSONArray streams = new JSONObject(body).getJSONArray("streams"), close = new JSONArray();
                synchronized (this) {
                    for (int i = 0; i < streams.length(); i++)
                        if (left.contains(streams.getString(i))) close.put(streams.getString(i));
                }
                return new JSONObject().put("close", close);
            case "ice":
                return new JSONObject().put("ice_servers", new JSONArray().put(new JSONObject()
                        .put("urls", new JSONArray().put("stun:127.0.0.1:" + http.getAddress().getPort()))
                        .put("username", "").put("credential", "")));
            default:
                return null;
        }
    }

    /** Long poll: waits up to the given seconds for offers or commands, and hands each out once. */
    private synchronized JSONObject poll(int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (offers.isEmpty() && commands.isEmpty() && System.currentTimeMillis() < end)
            wait(Math.max(1, end - System.currentTimeMillis()));
        JSONObject out = new JSONObject().put("offers", new JSONArray(offers)).put("commands", new JSONArray(commands));
        offers.clear();
        commands.clear();
        return out;
    }

    private synchronized JSONObject owner(String path, String query) throws Exception {
        if (path.equals("/v0/alerts")) {
            alertPolls++;
            int after = query != null && query.startsWith("after=") ? Integer.parseInt(query.substring(6)) : 0;
            return new JSONObject().put("now", String.valueOf(alerts.size()))
                    .put("alerts", new JSONArray(alerts.subList(Math.min(after, alerts.size()), alerts.size())));
        }
        if (path.startsWith("/v0/shares/") && path.endsWith("/approve")) {
            String id = path.substring(11, path.length() - 8);
            for (JSONObject a : alerts) {
                if (a.getString("share_id").equals(id)) {
                    approved.add(id);
                    return new JSONObject();
                }
            }
        }
        return null;
    }
}
