/*
 * Stand-in for the TV portal, which can't be had here: a small working replacement, JDK only, that
 * serves the app's three hosts (app.tvportal.example, app.example, updates.example) over HTTPS on
 * 127.0.0.1:443. It pairs boxes by code, gives a paired box its manifest from the files of one
 * folder (an APK there, named <version code>-<version name>.apk, becomes the update offer), and
 * serves those files and the box's page.
 *
 *   java stubs/Portal.java [folder]    (folder defaults to stubs/portal; key: -Dstub.keystore)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every request runs through one handler on a cached thread pool, and all pairing state lives in
 * three in-memory concurrent collections that are lost when the server stops. A POST to /api/pair
 * stores a Code under a fresh six-digit key. A form POST to /register fills that Code's name, page
 * and token, and records the token and page, so later polls of /api/pair/<code> report it paired.
 * The manifest answers only a Bearer token in that set, and it is rebuilt from the folder on each
 * call with a new time-based version. Paths that match no route are served as files.
 */
public final class Portal {

    /** As the app's pairing_expiry string says. */
    static final long CODE_LIFE_MS = 10 * 60 * 1000;
    static final String PORTAL = "https://app.tvportal.example";
    static final Pattern APK = Pattern.compile("(\\d+)-(.+)\\.apk");
    static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /** A box's code; token, page and name are set once a phone pairs it. */
    static final class Code {
        final long expiresAt = System.currentTimeMillis() + CODE_LIFE_MS;
        volatile String token, page, name;
    }

    final Path folder;
    final HttpsServer server;
    final SecureRandom random = new SecureRandom();
    final Map<String, Code> codes = new ConcurrentHashMap<>();
    final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** A paired box's page path to its masjid's name. */
    final Map<String, String> pages = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        Portal portal = start(Path.of(args.length > 0 ? args[0] : "stubs/portal"));
        System.out.println("Portal stand-in on https://127.0.0.1:443, serving " + portal.folder.toAbsolutePath());
    }

    /** Starts on 127.0.0.1:443 with the key in -Dstub.keystore (target/stub.p12 by default). */
    public static Portal start(Path folder) throws Exception {
        char[] pass = System.getProperty("stub.pass", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return new Portal(folder, ssl);
    }

    Portal(Path folder, SSLContext ssl) throws IOException {
        this.folder = folder;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (path.equals("/api/pair") && method.equals("POST")) {
            String code;
            do code = String.format("%06d", random.nextInt(1_000_000)); while (codes.putIfAbsent(code, new Code()) != null);
            send(ex, 200, "application/json", "{\"code\":\"" + code + "\"}");
        } else if (path.startsWith("/api/pair/")) {
            Code c = live(path.substring("/api/pair/".length()));
            String body = c == null ? "{\"status\":\"expired\"}"
                : c.token == null ? "{\"status\":\"waiting\"}"
                : "{\"status\":\"paired\",\"token\":\"" + c.token + "\",\"tv_url\":\"" + PORTAL + c.page
                    + "\",\"masjid_name\":" + quote(c.name) + "}";
            send(ex, 200, "application/json", body);
        } else if (path.equals("/register")) {
            register(ex);
        } else if (path.equals("/api/manifest")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                send(ex, 401, "application/json", "{\"error\":\"unauthorized\"}");
            } else {
                send(ex, 200, "application/json", manifest());
            }
        } else if (pages.containsKey(path)) {
            send(ex, 200, "text/html; charset=utf-8", page(pages.get(path)));
        } else {
            file(ex, path);
        }
    }

    /** GET: the form a phone fills. POST: pairs a waiting code with a masjid's name. */
    void register(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            send(ex, 200, "text/html; charset=utf-8", "<!doctype html><form method=post>"
                + "<p>Kode <input name=code inputmode=numeric></p><p>Nama masjid <input name=name></p>"
                + "<button>Pasangkan</button></form>");
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String name = form.getOrDefault("name", "").trim();
        Code c = live(form.getOrDefault("code", "").replace(" ", ""));
        if (c == null || c.token != null || name.isEmpty()) {
            send(ex, 404, "text/plain; charset=utf-8", "Kode tidak dikenal, kedaluwarsa, atau nama kosong\n");
            return;
        }
        c.name = name;
        c.page = "/tv/" + hex(8);
        pages.put(c.page, name);
        String token = hex(24);
        tokens.add(token);
        c.token = token;
        send(ex, 200, "text/plain; charset=utf-8", "Terpasang: " + name + "\n");
    }

    /** The code, or null when it is unknown or past its time. */
    Code live(String code) {
        Code c = codes.get(code);
        if (c != null && System.currentTimeMillis() > c.expiresAt) {
            codes.remove(code);
            return null;
        }
        return c;
    }

    /** Every file of the folder but APKs is an asset; the newest APK is the offer. */
    String manifest() throws Exception {
        List<Path> files = files();
        StringBuilder assets = new StringBuilder();
        for (Path f : files) {
            if (f.getFileName().toString().endsWith(".apk")) continue;
            if (assets.length() > 0) assets.append(',');
            assets.append("{\"path\":").append(quote(urlPath(f))).append(",\"size\":").append(Files.size(f))
                .append(",\"type\":").append(quote(type(f))).append('}');
        }
        String update = "";
        int best = 0;
        for (Path f : files) {
            Matcher m = APK.matcher(f.getFileName().toString());
            if (!m.matches() || Integer.parseInt(m.group(1)) <= best) continue;
            best = Integer.parseInt(m.group(1));
            byte[] sha = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f));
            update = ",\"update\":{\"version_code\":" + best + ",\"version_name\":" + quote(m.group(2))
                + ",\"url\":" + quote("https://updates.example" + urlPath(f)) + ",\"sha256\":\""
                + HexFormat.of().formatHex(sha) + "\",\"size\":" + Files.size(f) + "}";
        }
        return "{\"version\":\"" + System.currentTimeMillis() + "\",\"assets\":[" + assets + "]" + update + "}";
    }

    /** Plain HTML that shows the masjid's name and every asset. */
    String page(String name) throws IOException {
        StringBuilder html = new StringBuilder("<!doctype html><meta charset=utf-8><title>")
            .append(escape(name)).append("</title><body style=\"background:#052E23;color:#fff\"><h1>")
            .append(escape(name)).append("</h1>");
        for (Path f : files()) {
            String src = escape(urlPath(f)), type = type(f);
            if (type.startsWith("image/")) html.append("<img src=\"").append(src).append("\" height=200>");
            else if (type.startsWith("video/")) html.append("<video src=\"").append(src).append("\" autoplay muted loop height=200></video>");
            else if (!src.endsWith(".apk")) html.append("<p><a href=\"").append(src).append("\">").append(src).append("</a></p>");
        }
        return html.append("</body>").toString();
    }

    /** A file of the folder, honouring Range: 206 with the rest, 416 past the end. */
    void file(HttpExchange ex, String path) throws IOException {
        Path f = folder.resolve(path.substring(1)).normalize();
        if (!f.startsWith(folder.normalize()) || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain", "not found\n");
            return;
        }
        long size = Files.size(f), from = 0, to = size - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range);
        boolean ranged = m.matches();
        if (ranged) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            if (from >= size || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        ex.getResponseHeaders().set("Content-Type", type(f));
        ex.sendResponseHeaders(ranged ? 206 : 200, to - from + 1);
        try (InputStream in = Files.newInputStream(f); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(from);
            byte[] buf = new byte[32 * 1024];
            for (long left = to - from + 1; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    List<Path> files() throws IOException {
        try (Stream<Path> walk = Files.walk(folder)) {
            return walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    String urlPath(Path f) {
        return "/" + folder.relativize(f).toString().replace('\\', '/');
    }

    static String type(Path f) {
        String type = URLConnection.guessContentTypeFromName(f.getFileName().toString());
        return type != null ? type : "application/octet-stream";
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
