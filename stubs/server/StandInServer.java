/*
 * Every answer goes out with status 200, and errors travel only in the JSON body. The token checks
 * run in order: appid, secret, grant_type, code, reuse; the first that fails decides the errcode.
 * Used codes are remembered for the server's lifetime, so a second use of a code gets 40163.
 * Binding port 0 lets the system pick a free port, which url reads back from the running server.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the app's update server and for WeChat's web API, neither of which can be had here.
 * A JDK HttpServer on 127.0.0.1 (any free port) that serves one release:
 * - POST /api/update with the form field version: the release as {code, msg, data: {v, t, c, u, f}};
 *   no version gives code 1 and a msg.
 * - GET /tsgd.apk: the release's APK file.
 * - GET /sns/oauth2/access_token?appid&secret&code&grant_type: a token for each code, once; else
 *   WeChat's error JSON {errcode, errmsg}.
 */
public class StandInServer {
    private final HttpServer server;
    private final String version;
    private final String title;
    private final String text;
    private final boolean forced;
    private final File apk;
    private final String appId;
    private final String secret;
    private final Set<String> usedCodes = Collections.synchronizedSet(new HashSet<String>());

    public StandInServer(String version, String title, String text, boolean forced, File apk,
                         String appId, String secret) throws IOException {
        this.version = version;
        this.title = title;
        this.text = text;
        this.forced = forced;
        this.apk = apk;
        this.appId = appId;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/update", this::update);
        server.createContext("/tsgd.apk", this::download);
        server.createContext("/sns/oauth2/access_token", this::accessToken);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void update(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int len; (len = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, len);
            }
        }
        String posted = form(new String(body.toByteArray(), StandardCharsets.UTF_8)).get("version");
        if (posted == null || posted.isEmpty()) {
            send(exchange, "application/json", json("{\"code\":1,\"msg\":%s}", "version is missing"));
            return;
        }
        // the text's line breaks go out escaped as \n
        send(exchange, "application/json", json("{\"code\":0,\"msg\":\"ok\",\"data\":{\"v\":" + version
                        + ",\"t\":%s,\"c\":%s,\"u\":%s,\"f\":" + (forced ? 1 : 0) + "}}",
                title, text.replace("\n", "\\n"), url("/tsgd.apk")));
    }

    private void download(HttpExchange exchange) throws IOException {
        send(exchange, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
    }

    private void accessToken(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String code = query.get("code");
        String reply;
        if (!appId.equals(query.get("appid"))) {
            reply = json("{\"errcode\":40013,\"errmsg\":%s}", "invalid appid");
        } else if (!secret.equals(query.get("secret"))) {
            reply = json("{\"errcode\":40125,\"errmsg\":%s}", "invalid appsecret");
        } else if (!"authorization_code".equals(query.get("grant_type"))) {
            reply = json("{\"errcode\":40002,\"errmsg\":%s}", "invalid grant_type");
        } else if (code == null || code.isEmpty()) {
            reply = json("{\"errcode\":41008,\"errmsg\":%s}", "missing code");
        } else if (!usedCodes.add(code)) {
            reply = json("{\"errcode\":40163,\"errmsg\":%s}", "code been used");
        } else {
            reply = json("{\"access_token\":%s,\"expires_in\":7200,\"refresh_token\":%s,\"openid\":%s,"
                    + "\"scope\":\"snsapi_userinfo\"}", token(), token(), token());
        }
        send(exchange, "application/json", reply);
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return fields;
    }

    /** Fills each %s of the template with a JSON string. */
    private static String json(String template, String... values) {
        Object[] quoted = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            quoted[i] = "\"" + values[i].replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r") + "\"";
        }
        return String.format(template, quoted);
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        send(exchange, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
