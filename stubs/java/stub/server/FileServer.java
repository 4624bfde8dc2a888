/*
 * Routes by path alone and checks the request method only for the CDN check and for HEAD on files;
 * handle closes every exchange after its branch.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the downloader talks to, on loopback: the file server (HEAD with
 * Content-Length, GET with Range answered 206), the CDN check service (POST /cdn/download) and the
 * HTTP DNS service (GET /{account}/d?host={host}). Files are served from one folder under /files/.
 * It speaks HTTPS with the key in the keystore that javax.net.ssl.keyStore names.
 */
public class FileServer {
    public static final String FILE_PATH = "/files/";

    private final File root;
    private final String address;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public FileServer(File root, String address, int port) throws IOException {
        this.root = root;
        this.address = address;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String urlOf(String fileName) {
        return "https://" + address + ":" + server.getAddress().getPort() + FILE_PATH + fileName;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(FILE_PATH)) {
                serveFile(exchange, new File(root, path.substring(FILE_PATH.length())));
            } else if (path.equals("/cdn/download") && exchange.getRequestMethod().equals("POST")) {
                send(exchange, 200, checkCdn(readForm(exchange.getRequestBody())).toString());
            } else if (path.endsWith("/d")) {
                send(exchange, 200, new JSONObject().put("ips", new JSONArray().put(address)).toString());
            } else {
                send(exchange, 404, "not found");
            }
        } catch (JSONException e) {
            send(exchange, 500, e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "not found");
            return;
        }
        long length = file.length();
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        long start = 0;
        long end = length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            // Only the bytes=first-last and bytes=first- forms are read. A suffix range such as
            // bytes=-500, which HTTP servers answer with the last 500 bytes, fails to parse here,
            // and a list of several ranges is not served.
            String[] bounds = range.substring("bytes=".length()).split("-", 2);
            start = Long.parseLong(bounds[0]);
            if (!bounds[1].isEmpty()) {
                end = Math.min(end, Long.parseLong(bounds[1]));
            }
            if (start > end) {
                send(exchange, 416, "range not satisfiable");
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        byte[] bytes = new byte[(int) (end - start + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            in.readFully(bytes);
        }
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject checkCdn(Map<String, String> form) throws IOException, JSONException {
        String name = form.get("file");
        File file = name == null ? null : new File(root, name);
        if (file == null || !file.isFile()) {
            return new JSONObject().put("error", new JSONObject().put("code", 404).put("message", "no such file: " + name));
        }
        return new JSONObject().put("url", urlOf(name)).put("md5", md5(Files.readAllBytes(file.toPath())));
    }

    private static SSLContext sslContext() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> readForm(InputStream body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.transferTo(bytes);
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString(StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, exchange.getRequestMethod().equals("HEAD") ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
