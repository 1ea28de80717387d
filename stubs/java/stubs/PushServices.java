// Stand-in for the four HTTP push services (PushPlus, WeCom group robot, WxPusher, DingTalk robot),
// for local runs and tests. One HTTP server on 127.0.0.1; PushPlus and WxPusher are reached with this
// server as the HTTP proxy (http.proxyHost/http.proxyPort), WeCom and DingTalk by pointing the webhook here.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class PushServices {
    public record Message(String service, String title, String content) {}

    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    private final int requestedPort;
    private final List<Message> messages = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> wxUids = new LinkedHashSet<>(), wxTopics = new LinkedHashSet<>();
    private volatile String pushplusToken, wxpusherAppToken, wecomKey, dingtalkToken, dingtalkSecret;
    private HttpServer server;

    public PushServices(int port) { this.requestedPort = port; }

    public PushServices pushplusToken(String t) { pushplusToken = t; return this; }
    public PushServices wxpusherAppToken(String t) { wxpusherAppToken = t; return this; }
    public synchronized PushServices wxpusherUid(String uid) { wxUids.add(uid); return this; }
    public synchronized PushServices wxpusherTopic(long topicId) { wxTopics.add(Long.toString(topicId)); return this; }
    public PushServices wecomKey(String k) { wecomKey = k; return this; }
    public PushServices dingtalkToken(String t) { dingtalkToken = t; return this; }
    /** null or empty: the robot has no signing ("加签") set up. */
    public PushServices dingtalkSecret(String s) { dingtalkSecret = s; return this; }

    public synchronized PushServices start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }
    public synchronized void stop() { if (server != null) { server.stop(0); server = null; } }
    public synchronized int port() {
        if (server == null) throw new IllegalStateException("not started");
        return server.getAddress().getPort();
    }
    public List<Message> messages() { synchronized (messages) { return List.copyOf(messages); } }
    public void clearMessages() { messages.clear(); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // Through the proxy the request line carries an absolute URI; getPath() is the same for both forms.
            String path = Objects.toString(ex.getRequestURI().getPath(), "");
            if (!Set.of("/send", "/api/send/message", "/cgi-bin/webhook/send", "/robot/send").contains(path)) {
                reply(ex, 404, "{\"error\":\"not found\"}"); return;
            }
            if (!"POST".equals(ex.getRequestMethod())) { reply(ex, 405, "{\"error\":\"method not allowed\"}"); return; }
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            Map<?, ?> body;
            try {
                body = (Map<?, ?>) ReminderServer.Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                reply(ex, 400, "{\"error\":\"invalid json body\"}"); return;
            }
            String out = switch (path) {
                case "/send" -> pushplus(body);
                case "/api/send/message" -> wxpusher(body);
                case "/cgi-bin/webhook/send" -> wecom(query, body);
                case "/robot/send" -> dingtalk(query, body);
                default -> throw new IllegalStateException(path);
            };
            reply(ex, 200, out);
        } finally {
            ex.close();
        }
    }

    private String pushplus(Map<?, ?> b) {
        String token = str(b, "token");
        if (token.isEmpty() || !token.equals(pushplusToken)) return "{\"code\":903,\"msg\":\"无效的用户token\"}";
        if (str(b, "content").isEmpty()) return "{\"code\":999,\"msg\":\"消息内容不能为空\"}";
        accept("pushplus", str(b, "title"), str(b, "content"));
        return "{\"code\":200,\"msg\":\"请求成功\",\"data\":\"" + UUID.randomUUID().toString().replace("-", "") + "\"}";
    }

    private String wxpusher(Map<?, ?> b) {
        String token = str(b, "appToken");
        if (token.isEmpty() || !token.equals(wxpusherAppToken)) return "{\"code\":1001,\"msg\":\"appToken不正确\",\"success\":false}";
        if (str(b, "content").isEmpty()) return "{\"code\":1002,\"msg\":\"content不能为空\",\"success\":false}";
        List<String> uids = list(b.get("uids")), topics = list(b.get("topicIds"));
        if (uids.isEmpty() && topics.isEmpty()) return "{\"code\":1002,\"msg\":\"uids和topicIds不能同时为空\",\"success\":false}";
        synchronized (this) {
            if (!wxUids.containsAll(uids)) return "{\"code\":1002,\"msg\":\"uid不存在或未关注应用\",\"success\":false}";
            if (!wxTopics.containsAll(topics)) return "{\"code\":1002,\"msg\":\"topicId不存在\",\"success\":false}";
        }
        accept("wxpusher", str(b, "summary"), str(b, "content"));
        return "{\"code\":1000,\"msg\":\"处理成功\",\"data\":[],\"success\":true}";
    }

    private String wecom(Map<String, String> q, Map<?, ?> b) {
        String key = q.getOrDefault("key", "");
        if (key.isEmpty() || !key.equals(wecomKey)) return "{\"errcode\":93000,\"errmsg\":\"invalid webhook url\"}";
        // Only a text.content body counts here, so a markdown message gets the empty-content
        // error. The real WeCom group robot also accepts markdown and other message types.
        String content = b.get("text") instanceof Map<?, ?> t ? str(t, "content") : "";
        if (content.isEmpty()) return "{\"errcode\":44004,\"errmsg\":\"empty content\"}";
        accept("wecom", "", content);
        return "{\"errcode\":0,\"errmsg\":\"ok\"}";
    }

    private String dingtalk(Map<String, String> q, Map<?, ?> b) {
        String token = q.getOrDefault("access_token", "");
        if (token.isEmpty() || !token.equals(dingtalkToken)) return "{\"errcode\":300001,\"errmsg\":\"token is not exist\"}";
        String secret = dingtalkSecret;
        if (secret != null && !secret.isEmpty()) {
            String ts = q.getOrDefault("timestamp", ""), sign = q.getOrDefault("sign", "");
            long t;
            try { t = Long.parseLong(ts); } catch (NumberFormatException e) { return "{\"errcode\":310000,\"errmsg\":\"sign not match\"}"; }
            if (Math.abs(System.currentTimeMillis() - t) > 3_600_000L) return "{\"errcode\":310000,\"errmsg\":\"timestamp is invalid\"}";
            byte[] want = sign(ts, secret).getBytes(StandardCharsets.UTF_8);
            if (!MessageDigest.isEqual(want, sign.getBytes(StandardCharsets.UTF_8))) return "{\"errcode\":310000,\"errmsg\":\"sign not match\"}";
        }
        String title = "", text = "";
        if (b.get("markdown") instanceof Map<?, ?> md) { title = str(md, "title"); text = str(md, "text"); }
        else if (b.get("text") instanceof Map<?, ?> t) text = str(t, "content");
        if (text.isEmpty()) return "{\"errcode\":40035,\"errmsg\":\"缺少参数 text\"}";
        accept("dingtalk", title, text);
        return "{\"errcode\":0,\"errmsg\":\"ok\"}";
    }

    /** Base64(HmacSHA256(key=secret, data=timestamp + "\n" + secret)), before URL-encoding. */
    static String sign(String timestamp, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal((timestamp + "\n" + secret).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private void accept(String service, String title, String content) {
        messages.add(new Message(service, title, content));
        OUT.println("[" + service + "] " + title + "\n" + content + "\n");
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) m.putIfAbsent(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String str(Map<?, ?> m, String key) { return m.get(key) instanceof String s ? s : ""; }

    private static List<String> list(Object v) {
        List<String> out = new ArrayList<>();
        if (v instanceof List<?> l) for (Object o : l) out.add(String.valueOf(o));
        return out;
    }

    public static void main(String[] args) throws IOException {
        int port = 18080;
        List<String[]> opts = new ArrayList<>();
        for (int k = 0; k < args.length; k++) {
            if (!args[k].startsWith("--") || k + 1 >= args.length) {
                System.err.println("usage: PushServices [--port N] [--pushplus-token T] [--wxpusher-token AT] [--wxpusher-uid UID,..]"
                        + " [--wxpusher-topic ID,..] [--wecom-key K] [--dingtalk-token D] [--dingtalk-secret SEC]");
                System.exit(2);
            }
            if (args[k].equals("--port")) port = Integer.parseInt(args[++k]); else opts.add(new String[] {args[k], args[++k]});
        }
        PushServices ps = new PushServices(port);
        for (String[] o : opts) {
            switch (o[0]) {
                case "--pushplus-token" -> ps.pushplusToken(o[1]);
                case "--wxpusher-token" -> ps.wxpusherAppToken(o[1]);
                case "--wxpusher-uid" -> { for (String u : o[1].split(",")) if (!u.isBlank()) ps.wxpusherUid(u.trim()); }
                case "--wxpusher-topic" -> { for (String t : o[1].split(",")) if (!t.isBlank()) ps.wxpusherTopic(Long.parseLong(t.trim())); }
                case "--wecom-key" -> ps.wecomKey(o[1]);
                case "--dingtalk-token" -> ps.dingtalkToken(o[1]);
                case "--dingtalk-secret" -> ps.dingtalkSecret(o[1]);
                default -> { System.err.println("unknown option " + o[0]); System.exit(2); }
            }
        }
        PushServices running = ps.start();
        Runtime.getRuntime().addShutdownHook(new Thread(running::stop));
        OUT.println("PushServices listening on 127.0.0.1:" + running.port()
                + " (PushPlus/WxPusher via proxy http://127.0.0.1:" + running.port() + ", WeCom /cgi-bin/webhook/send?key=…,"
                + " DingTalk /robot/send?access_token=…)");
    }
}
