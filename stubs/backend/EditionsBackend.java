/*
 * Stand-in for the editions backend, which is not part of this project: a small HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver, free port) serving the sample data in stubs/backend/data:
 * the app config, one SQLite catalog per organisation (built at start from issues.sql with Debian's
 * sqlite3 CLI), covers, the download info of a licence server that refuses every paid issue (and the
 * authorization endpoint, which refuses everything), the AES-encrypted issue archives, the Tulo
 * event endpoint (keeps what it receives) and a consent form page.
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EditionsBackend {
    private static final String APP_ID = "epaper-demo";
    private static final Path DATA_DIR = Paths.get("stubs", "backend", "data");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new Gson();
    private static final String REFUSAL = GSON.toJson(Map.of("error", "no_entitlements"));

    private static final class Issue {
        boolean free;
        byte[] cover;
        byte[] archive;
        String key;
        String iv;
    }

    private final HttpServer server;
    private final String baseUrl;
    private final List<String> orgs;
    private final Map<String, byte[]> catalogs = new HashMap<>();
    private final Map<String, Issue> issues = new LinkedHashMap<>();
    private final String configKey = randomHex();
    private final String configIv = randomHex();
    private final List<String> events = new ArrayList<>();

    /** Starts a backend on a free port. */
    public static EditionsBackend start() throws IOException {
        return start(0);
    }

    /** Starts a backend on the given port, e.g. that of a stopped one, so the app's setting stays valid. */
    public static EditionsBackend start(int port) throws IOException {
        return new EditionsBackend(port);
    }

    private EditionsBackend(int port) throws IOException {
        Path data = DATA_DIR.toAbsolutePath();
        if (!Files.isDirectory(data)) throw new FileNotFoundException("sample data not found: " + data);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        Path work = Files.createTempDirectory("editions-backend");
        try {
            Path sample = work.resolve("sample.sqlite3");
            sqlite(sample, Files.readString(data.resolve("issues.sql")));
            orgs = query(sample, "SELECT DISTINCT org_tag FROM issues ORDER BY org_tag")
                    .stream().map(row -> row[0]).collect(Collectors.toList());
            for (String org : orgs) {
                Path catalog = work.resolve(org + ".sqlite3");
                sqlite(catalog, parameter("sample", sample.toString()) + parameter("covers", baseUrl + "/covers/")
                        + parameter("org", org) + "ATTACH DATABASE :sample AS sample;\n"
                        + "CREATE TABLE issues (uuid TEXT PRIMARY KEY, product_tag TEXT NOT NULL, product_name TEXT NOT NULL,"
                        + " org_tag TEXT NOT NULL, published_at TEXT NOT NULL, title TEXT NOT NULL, cover_url TEXT NOT NULL,"
                        + " cover_width INTEGER NOT NULL, cover_height INTEGER NOT NULL, is_free INTEGER NOT NULL);\n"
                        + "INSERT INTO issues SELECT lower(uuid), product_tag, product_name, org_tag, published_at, title,"
                        + " :covers || lower(uuid) || '.png', cover_width, cover_height, is_free"
                        + " FROM sample.issues WHERE org_tag = :org;\n");
                catalogs.put(org, Files.readAllBytes(catalog));
            }
            Map<String, List<String>> pages = new HashMap<>();
            for (String[] row : query(sample, "SELECT lower(uuid), image FROM pages ORDER BY uuid, page")) {
                pages.computeIfAbsent(row[0], k -> new ArrayList<>()).add(row[1]);
            }
            for (String[] row : query(sample, "SELECT lower(uuid), is_free, title, cover_image FROM issues ORDER BY published_at DESC")) {
                issues.put(row[0], makeIssue(data, row[0], row[1].equals("1"), row[2], row[3], pages.getOrDefault(row[0], List.of())));
            }
        } catch (IOException | RuntimeException e) {
            // The socket is released only by a running dispatcher, so it is started to be stopped.
            server.start();
            server.stop(0);
            throw e;
        } finally {
            try (Stream<Path> files = Files.walk(work)) {
                for (Path p : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.deleteIfExists(p);
            }
        }
        server.createContext("/", this::handle);
        server.start();
    }

    /** {@code http://127.0.0.1:<port>}, the base of every URL this backend hands out. */
    public String baseUrl() {
        return baseUrl;
    }

    /** Closes the port at once; requests after this fail to connect. */
    public void stop() {
        server.stop(0);
    }

    /** The bodies POSTed to /tulo/events, in the order received. */
    public List<String> receivedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private static Issue makeIssue(Path data, String uuid, boolean free, String title, String coverImage, List<String> pageImages)
            throws IOException {
        Issue issue = new Issue();
        issue.free = free;
        issue.cover = Files.readAllBytes(data.resolve(coverImage));
        List<String> pagePaths = new ArrayList<>();
        for (int i = 0; i < pageImages.size(); i++) {
            pagePaths.add("pages/" + (i + 1) + ".png");
        }
        String metadata = GSON.toJson(Map.of("uuid", uuid, "title", title, "pages", pagePaths));
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            zip.putNextEntry(new ZipEntry("metadata.json"));
            zip.write(metadata.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < pageImages.size(); i++) {
                zip.putNextEntry(new ZipEntry(pagePaths.get(i)));
                zip.write(Files.readAllBytes(data.resolve(pageImages.get(i))));
            }
        }
        issue.key = randomHex();
        issue.iv = randomHex();
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(issue.key), "AES"),
                    new IvParameterSpec(HexFormat.of().parseHex(issue.iv)));
            issue.archive = cipher.doFinal(zipBytes.toByteArray());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        return issue;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.split("/");
            if (path.startsWith("/v1/authorization")) {
                // The licence server's authorization: nothing is ever granted.
                send(exchange, 403, "application/json", REFUSAL);
            } else if (method.equals("GET") && path.equals("/apps/" + APP_ID + "/config.json")) {
                send(exchange, 200, "application/json", appConfig());
            } else if (method.equals("GET") && parts.length == 3 && parts[1].equals("catalogs") && path.endsWith(".sqlite3")
                    && catalogs.containsKey(strip(parts[2], ".sqlite3"))) {
                send(exchange, 200, "application/vnd.sqlite3", catalogs.get(strip(parts[2], ".sqlite3")));
            } else if (method.equals("GET") && parts.length == 3 && parts[1].equals("covers") && path.endsWith(".png")
                    && issues.containsKey(strip(parts[2], ".png"))) {
                send(exchange, 200, "image/png", issues.get(strip(parts[2], ".png")).cover);
            } else if (method.equals("POST") && path.equals("/v1/download_info")) {
                downloadInfo(exchange);
            } else if (method.equals("GET") && parts.length == 3 && parts[1].equals("archives") && path.endsWith(".zip.enc")
                    && issues.containsKey(strip(parts[2], ".zip.enc"))) {
                send(exchange, 200, "application/octet-stream", issues.get(strip(parts[2], ".zip.enc")).archive);
            } else if (path.equals("/tulo/events") && method.equals("POST")) {
                String event = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (event.isBlank()) {
                    send(exchange, 400, "text/plain", "empty event");
                    return;
                }
                synchronized (events) {
                    events.add(event);
                }
                send(exchange, 204, "application/json", "");
            } else if (path.equals("/consent") && method.equals("GET")) {
                consent(exchange);
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        }
    }

    private String appConfig() {
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("editionsIssueListUrlTemplate", baseUrl + "/catalogs/{{org}}.sqlite3");
        config.put("editionsOrgs", orgs);
        config.put("richieAppId", APP_ID);
        config.put("serverName", baseUrl);
        config.put("epaperAdPlacementMode", "dynamic");
        config.put("enableCrosswords", false);
        config.put("key", configKey);
        config.put("iv", configIv);
        return GSON.toJson(config);
    }

    /** Form fields issue_guid, accepted_variants, jwt or blob: only a free issue gets its key, whatever else is sent. */
    private void downloadInfo(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String guid = form.getOrDefault("issue_guid", "").toLowerCase();
        Issue issue = issues.get(guid);
        if (issue == null || !issue.free) {
            send(exchange, 403, "application/json", REFUSAL);
            return;
        }
        String variant = form.getOrDefault("accepted_variants", "").split(",")[0];
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("archive_url", baseUrl + "/archives/" + guid + ".zip.enc");
        info.put("metadata_url", baseUrl + "/archives/" + guid + "/metadata.json");
        info.put("variant_name", variant.isEmpty() ? "default" : variant);
        info.put("metadata_version", 1);
        info.put("package_version", 1);
        info.put("key", issue.key);
        info.put("iv", issue.iv);
        send(exchange, 200, "application/json", GSON.toJson(info));
    }

    private static void consent(HttpExchange exchange) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8",
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Privacy consent</title></head><body>"
                        + "<h1>Privacy consent</h1><form><p>We use cookies for statistics and ads.</p>"
                        + "<button name=\"choice\" value=\"accept\">Accept</button> "
                        + "<button name=\"choice\" value=\"reject\">Reject</button></form></body></html>");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            fields.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Runs a script with Debian's sqlite3 CLI on the database file and returns what it prints. */
    private static String sqlite(Path db, String script) throws IOException {
        Process process = new ProcessBuilder("sqlite3", "-batch", db.toString()).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write((".bail on\n" + script).getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) throw new IOException("sqlite3 failed on " + db + ": " + err);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return out;
    }

    /** Rows of a query, read in the CLI's ascii mode (unit separator between columns, record separator after rows). */
    private static List<String[]> query(Path db, String sql) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String row : sqlite(db, ".mode ascii\n" + sql + ";\n").split("\u001e")) {
            if (!row.isEmpty()) rows.add(row.split("\u001f", -1));
        }
        return rows;
    }

    /**
     * A CLI line binding {@code :name} to value as text; the CLI evaluates the argument as SQL, so it
     * is a quoted literal inside a double-quoted argument (backslash escapes).
     */
    private static String parameter(String name, String value) {
        String text = "'" + value.replace("'", "''") + "'";
        return ".parameter set :" + name + " \"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"\n";
    }

    private static String strip(String name, String suffix) {
        return name.substring(0, name.length() - suffix.length());
    }

    private static String randomHex() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
