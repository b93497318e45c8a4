// Stand-in for the game's API server (the real one is not here), on the JDK's HttpsServer at
// 127.0.0.1. It answers standard_login.php, oauth_google.php and app_relogin.php with the JSON
// that PlatformYnefun reads (code 1000 is success), from the accounts in accounts.properties
// beside it. Its TLS key (api-tls.p12 beside it, for api.game.example) is made by the build.
// It is also the HTTPS proxy that the JVM's https.proxyHost/https.proxyPort settings name:
// a CONNECT tunnel at proxyPort() takes the game's API URLs to the HTTPS server.
package com.game.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class GameApiServer {

    private final Map<String, String[]> accounts = new HashMap<>();         // account -> {password, userid}
    private final Map<String, String> googleTokens = new HashMap<>();       // idToken -> userid
    private final Map<String, String> telegramTokens = new ConcurrentHashMap<>(); // rt -> userid
    private final HttpsServer server;
    private final ServerSocket proxy;
    private final SSLContext tls;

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
        tls = tls();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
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
        proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> { try { while (true) { Socket c = proxy.accept(); daemon(() -> tunnel(c)); } } catch (IOException closed) {} });
    }

    public int proxyPort() { return proxy.getLocalPort(); }

    // the TLS context of the server's key; a client that trusts it reaches the server
    public SSLContext tlsContext() { return tls; }

    public void stop() {
        try { proxy.close(); } catch (IOException ignored) {}
        server.stop(0);
    }

    private static SSLContext tls() throws IOException {
        try (InputStream in = GameApiServer.class.getResourceAsStream("api-tls.p12")) {
            char[] pass = "stand-in".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return ctx;
        } catch (Exception e) { throw new IOException("api-tls.p12", e); }
    }

    // CONNECT <host>:443: answers 200, then joins the client to the HTTPS server both ways
    private void tunnel(Socket client) {
        try (Socket c = client; Socket api = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            for (int n = 0, b; n < 4 && (b = in.read()) >= 0; ) n = (b == '\r' || b == '\n') ? n + 1 : 0; // request head
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> { try { in.transferTo(api.getOutputStream()); } catch (IOException ignored) {} finally { close(api); } });
            api.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException ignored) {}
    }

    private static void close(Socket s) { try { s.close(); } catch (IOException ignored) {} }

    private static void daemon(Runnable r) { Thread t = new Thread(r); t.setDaemon(true); t.start(); }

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
