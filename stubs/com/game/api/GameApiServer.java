// Stand-in for the game's API server (the real one is not here), on the JDK's HttpServer at
// 127.0.0.1. It answers standard_login.php, oauth_google.php and app_relogin.php with the JSON
// that PlatformYnefun reads (code 1000 is success), from the accounts in accounts.properties
// beside it. The JVM's http.proxyHost/http.proxyPort settings route the game's API URLs here.
package com.game.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GameApiServer {

    private final Map<String, String[]> accounts = new HashMap<>();         // account -> {password, userid}
    private final Map<String, String> googleTokens = new HashMap<>();       // idToken -> userid
    private final Map<String, String> telegramTokens = new ConcurrentHashMap<>(); // rt -> userid
    private final HttpServer server;

    public GameApiServer() throws IOException {
        Properties p = new Properties();
        try (InputStream in = GameApiServer.class.getResourceAsStream("accounts.properties")) { p.load(in); }
        for (String key : p.stringPropertyNames()) {
            String name = key.substring(key.indexOf('.') + 1);
            String value = p.getProperty(key);
            if (key.startsWith("up.")) accounts.put(name, value.split(",", 2));
            else if (key.startsWith("google.")) googleTokens.put(name, value);
            else if (key.startsWith("telegram.")) telegramTokens.put(name, value);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/standard_login.php", handler(f -> {
            String[] a = accounts.get(f.getOrDefault("loginName", ""));
            if (a == null || !a[0].equals(f.get("loginPwd"))) return fail(1001, "Sai tài khoản hoặc mật khẩu");
            return success(a[1], "");
        }));
        server.createContext("/oauth_google.php", handler(f -> {
            String userid = googleTokens.get(f.getOrDefault("idToken", ""));
            return userid == null ? fail(1002, "Token Google không hợp lệ") : success(userid, "");
        }));
        server.createContext("/app_relogin.php", handler(f -> {
            String userid = telegramTokens.remove(f.getOrDefault("rt", ""));   // an rt is spent once
            if (userid == null) return fail(1003, "Phiên Telegram đã hết hạn");
            String rt = UUID.randomUUID().toString();
            telegramTokens.put(rt, userid);
            return success(userid, ",\"rt\":\"" + rt + "\"");
        }));
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private interface Answer { String of(Map<String, String> form); }

    private static HttpHandler handler(Answer answer) {
        return (HttpExchange ex) -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            byte[] out = answer.of(form).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        };
    }

    private static String fail(int code, String message) {
        return "{\"code\":" + code + ",\"message\":\"" + message + "\"}";
    }

    // sign = md5(userid + timestamp), both made for this answer
    private static String success(String userid, String extra) {
        long timestamp = System.currentTimeMillis() / 1000;
        return "{\"code\":1000,\"userid\":\"" + userid + "\",\"sign\":\"" + md5(userid + timestamp)
                + "\",\"timestamp\":" + timestamp + ",\"message\":\"OK\"" + extra + "}";
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
