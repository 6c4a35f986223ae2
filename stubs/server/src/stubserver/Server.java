// Stand-in for the app's API server, written for tests (not the real server): HTTP on 80 and HTTPS
// on 443 of 127.0.0.1 with the JDK's com.sun.net.httpserver. Every call answers 200 with JSON
// (unless /test/next asked for a wait or another status); GET /gallery/[tn_]<file> answers a
// plain PNG made here.
// Usage: java -cp CLASSES stubserver.Server DATA.json KEYSTORE.p12 STOREPASS [HOST HTTP_PORT HTTPS_PORT]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * Starts a plain HTTP server and an HTTPS server on the given host and sends every path to handle,
 * which first drops a trailing slash. Requests under /gallery/ get a solid-colour PNG, made once
 * per file name and kept in a shared cache, or a 404 when Api does not know the name. For any
 * other path, handle sleeps for the first number Api.next returns and answers with the second as
 * the status. It merges query and form-body fields into sorted params, so body fields overwrite
 * query fields of the same name, then sends Api.call's result as JSON, or an Api.err body if the
 * call throws.
 */
public final class Server {
    private static final Map<String, byte[]> IMAGES = new HashMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: Server DATA.json KEYSTORE.p12 STOREPASS [HOST HTTP_PORT HTTPS_PORT]");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        Api api = new Api(Path.of(args[0]));
        String host = args.length > 3 ? args[3] : "127.0.0.1";
        int httpPort = args.length > 4 ? Integer.parseInt(args[4]) : 80;
        int httpsPort = args.length > 5 ? Integer.parseInt(args[5]) : 443;

        char[] pass = args[2].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpHandler handler = ex -> handle(api, ex);
        HttpServer http = HttpServer.create(new InetSocketAddress(host, httpPort), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(host, httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", handler);
            s.setExecutor(Executors.newFixedThreadPool(8));
            s.start();
        }
        System.out.println("stand-in API server ready on " + host + ":" + httpPort + " (http) and :" + httpsPort + " (https)");
    }

    private static void handle(Api api, HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            if (path.startsWith("/gallery/")) {
                image(api, ex, path.substring("/gallery/".length()));
                return;
            }
            int[] next = api.next(path);
            try { Thread.sleep(next[0]); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            Map<String, String> params = new TreeMap<>();
            form(ex.getRequestURI().getRawQuery(), params);
            form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            String body;
            try {
                body = Json.write(api.call(path, params));
            } catch (RuntimeException e) {
                e.printStackTrace();
                body = Json.write(Api.err("Server error: " + e));
            }
            Map<String, String> shown = new TreeMap<>(params);
            shown.replaceAll((k, v) -> k.contains("password") ? "***" : v);
            System.out.println(ex.getRequestMethod() + " " + path + " " + shown + " -> " + (body.length() > 400 ? body.substring(0, 400) + "..." : body));
            send(ex, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), next[1]);
        }
    }

    private static void form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body, int status) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** A placeholder PNG of one colour (taken from the name), smaller for tn_ thumbnails. */
    private static void image(Api api, HttpExchange ex, String file) throws IOException {
        boolean thumb = file.startsWith("tn_");
        String name = thumb ? file.substring(3) : file;
        if (!api.hasImage(name)) {
            System.out.println("GET /gallery/" + file + " -> 404");
            send(ex, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8), 404);
            return;
        }
        byte[] png;
        synchronized (IMAGES) {
            png = IMAGES.get(file);
            if (png == null) {
                int w = thumb ? 120 : 480, h = thumb ? 90 : 360;
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65535f, 0.5f, 0.85f);
                for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                png = out.toByteArray();
                IMAGES.put(file, png);
            }
        }
        System.out.println("GET /gallery/" + file + " -> 200 image/png " + png.length + " bytes");
        send(ex, "image/png", png, 200);
    }
}
