package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the client's server, which cannot be had here. On 127.0.0.1 only, it serves the client's plist
 * files and pages from its data folder (stubs/data) with its own address put in for {server}, answers the app's
 * logins and user look-ups against the data folder's users.txt, and keeps the device registrations it receives.
 * Like the client's server it speaks https, with its own certificate for 127.0.0.1 in target/standin.p12, made
 * once with the JDK's keytool; the app's JVM trusts it through javax.net.ssl.trustStore, set in pom.xml.
 * Run as a process: java standin.StandInServer PORT [DATA_FOLDER]
 */
public class StandInServer {
    private static final Path KEY_STORE = Paths.get("target/standin.p12");
    private static final String KEY_STORE_PASSWORD = "standin";
    private final HttpServer server;
    private final Path data;
    private final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();

    public StandInServer(Path data, int port, boolean https) throws Exception {
        this.data = data.toAbsolutePath().normalize();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        server = https ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
        if (https) {
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls()));
        }
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String getUrl() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Map<String, String>> getRegistrations() {
        return registrations;
    }

    public void stop() {
        server.stop(0);
    }

    private static SSLContext tls() throws Exception {
        if (!Files.exists(KEY_STORE)) {
            Files.createDirectories(KEY_STORE.getParent());
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", KEY_STORE.toString(), "-storepass", KEY_STORE_PASSWORD, "-alias", "standin",
                    "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "3650")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + KEY_STORE);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEY_STORE)) {
            keys.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        return tls;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/clients/")) {
            serveFile(exchange, data.resolve(path.substring(1)));
        } else if (path.equals("/index.cfm")) {
            // A login or members-only page: a login attempt is checked first, then the page of its zone is served
            if ("applogin".equals(query.get("action")) && findUser(query) == null) {
                send(exchange, 200, "<html><body><p class=\"errortext\"><b>Incorrect username or password.</b></p></body></html>");
            } else {
                serveFile(exchange, data.resolve("pages").resolve(String.valueOf(query.get("zone"))));
            }
        } else if (path.equals("/app/user.cfm")) {
            String[] user = findUser(query);
            send(exchange, user == null ? 404 : 200, user == null ? "Unknown user" : user[0] + "," + user[2]);
        } else if (path.equals("/app/register.cfm") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> registration = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            registrations.add(registration);
            System.out.println("Device registered: " + registration);
            send(exchange, 200, "OK");
        } else {
            send(exchange, 404, "Not found");
        }
    }

    // users.txt: username,password,member name|security level; a login sends the password's MD5
    private String[] findUser(Map<String, String> query) throws Exception {
        for (String line : Files.readAllLines(data.resolve("users.txt"))) {
            String[] user = line.split(",", 3);
            if (user.length == 3 && user[0].equals(query.get("username")) && md5(user[1]).equals(query.get("password"))) {
                return user;
            }
        }
        return null;
    }

    private void serveFile(HttpExchange exchange, Path file) throws IOException {
        if (!file.normalize().startsWith(data) || !Files.isRegularFile(file)) {
            send(exchange, 404, "Not found");
            return;
        }
        send(exchange, 200, Files.readString(file).replace("{server}", getUrl()));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        StandInServer server = new StandInServer(data, Integer.parseInt(args[0]), true);
        System.out.println("Stand-in server on " + server.getUrl());
    }
}
