/*
 * One HttpServer context routes every request by its path prefix. user-service and ai-service
 * calls pass a token check, then a switch on the method plus the API path. /files/ serves stored
 * bytes, /sa records request bodies, and any other path is served from offline/dist, falling back
 * to index.html. After construction, the sessions, messages, stored files, tokens and ad reports
 * held by this single instance are read and changed only while its monitor is held, because
 * requests run on a cached thread pool. The static start method builds the instance once and stop
 * discards it, so expireToken and analytics act on the instance that start last created.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the app's backend: the user-service and ai-service APIs (AppApiService), the raw uploads
 * (image, audio, log), the downloads (APK, offline zip, uploaded files) and the H5 host. Runs on 127.0.0.1
 * on a free port with its state in memory, seeded from stubs/server/data.json and stubs/server/offline/.
 * Token expiry: user-service answers HTTP 200 with body code 401 (no token) or 602 (expired token);
 * ai-service answers HTTP 401 with the same body.
 */
public final class StubServer {
    private static final Path DIR = Paths.get("stubs", "server");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    private static final DateTimeFormatter PLAIN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Called by the app before sign-in, with no token guard of its own. */
    private static final Set<String> PUBLIC = Set.of("api/appVersion/check-version",
            "api/appVersion/get-version-info", "api/appVersion/offlineConfig");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static StubServer running;

    private final HttpServer http;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final String base;
    private final JsonObject data;
    private final List<Session> sessions = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, String> pushIds = new HashMap<>();
    private final Map<String, Set<String>> adsReported = new HashMap<>();
    private final Map<String, String[]> authorizeCodes = new HashMap<>();
    private final Set<String> expiredTokens = new HashSet<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private final List<String> analytics = new ArrayList<>();
    private final JsonObject offline;
    private int ids;

    static final class Session {
        String sessionId, userId = "", title = "", outputStyle = "", agentCode = "", link, lastMessagePreview = "";
        String createdAt, updatedAt, userCenterClientId = "", lastSessionId = "";
        int agentType, status = 1, messageCount;
        Integer daysAgo;
    }

    static final class Message {
        int event, readStatus, unreadCount;
        String messageContent = "", messageId, messageLink = "", messageTitle = "", sendTime;
        Integer daysAgo;
    }

    record StoredFile(String type, byte[] bytes) {}

    /** Starts the server (once) and returns its base URL, e.g. http://127.0.0.1:41234. */
    public static synchronized String start() throws IOException {
        if (running == null) running = new StubServer();
        return running.base;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.threads.shutdown();
        }
        running = null;
    }

    /** Marks a bearer token expired: requests carrying it get the token-expiry answer. */
    public static synchronized void expireToken(String token) {
        synchronized (running) { running.expiredTokens.add(token); }
    }

    /** The bodies POSTed to /sa so far. */
    public static synchronized List<String> analytics() {
        synchronized (running) { return new ArrayList<>(running.analytics); }
    }

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        String text = Files.readString(DIR.resolve("data.json")).replace("${base}", base);
        data = JsonParser.parseString(text).getAsJsonObject();
        ZonedDateTime now = ZonedDateTime.now();
        for (JsonElement e : data.getAsJsonArray("sessions")) {
            Session s = GSON.fromJson(e, Session.class);
            s.sessionId = "s" + (++ids);
            s.createdAt = s.updatedAt = now.minusDays(s.daysAgo).format(ISO);
            s.link = base + "/h5/chat?sessionId=" + s.sessionId;
            s.daysAgo = null;
            sessions.add(s);
        }
        for (JsonElement e : data.getAsJsonArray("messages")) {
            Message m = GSON.fromJson(e, Message.class);
            m.messageId = "m" + (++ids);
            m.sendTime = now.minusDays(m.daysAgo).format(PLAIN);
            m.daysAgo = null;
            messages.add(m);
        }
        offline = data.getAsJsonObject("offline");
        byte[] zip = offlineZip();
        String zipName = "offline-" + offline.get("version").getAsString() + ".zip";
        files.put(zipName, new StoredFile("application/zip", zip));
        offline.addProperty("packageUrl", base + "/files/" + zipName);
        offline.addProperty("sign", md5(md5(zip) + "YOUR_SALT_PREFIX_" + data.get("offlineSignEnv").getAsString()));
        String verNo = data.getAsJsonObject("app").get("verNo").getAsString();
        files.put("app-" + verNo + ".apk", new StoredFile("application/vnd.android.package-archive",
                zip(Map.of("version.txt", verNo.getBytes(StandardCharsets.UTF_8)))));
        http.createContext("/", this::handle);
        http.setExecutor(threads);
        http.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            boolean ai = path.startsWith("/ai-service/");
            if (ai || path.startsWith("/user-service/")) {
                String api = path.substring(path.indexOf('/', 1) + 1);
                String token = token(ex);
                Object reply;
                synchronized (this) {
                    if (!PUBLIC.contains(api) && (token == null || expiredTokens.contains(token))) {
                        int code = token == null ? 401 : 602;
                        send(ex, ai ? 401 : 200, "application/json", json(result(code, "token invalid or expired", null)));
                        return;
                    }
                    reply = api(ex.getRequestMethod(), api, query(ex), body, token, ex);
                }
                if (reply == null) send(ex, 404, "application/json", json(result(404, "no such endpoint", null)));
                else send(ex, 200, "application/json", json(reply));
            } else if (path.startsWith("/files/")) {
                StoredFile f;
                synchronized (this) { f = files.get(path.substring(7)); }
                if (f == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, f.type(), f.bytes());
            } else if (path.equals("/sa")) {
                synchronized (this) { analytics.add(new String(body, StandardCharsets.UTF_8)); }
                send(ex, 200, "text/plain", new byte[0]);
            } else {
                Path dist = DIR.resolve("offline/dist").normalize();
                Path p = dist.resolve(path.substring(1)).normalize();
                if (!p.startsWith(dist) || !Files.isRegularFile(p)) p = dist.resolve("index.html");
                send(ex, 200, p.toString().endsWith(".png") ? "image/png" : "text/html; charset=utf-8", Files.readAllBytes(p));
            }
        } catch (Exception e) {
            send(ex, 500, "application/json", json(result(500, String.valueOf(e), null)));
        } finally {
            ex.close();
        }
    }

    private Object api(String method, String api, Map<String, String> q, byte[] body, String token, HttpExchange ex) {
        JsonObject in = body.length > 0 && body[0] == '{' ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        switch (method + " " + api) {
            case "GET api/oauth2/getAuthorizeCode": {
                return ok(issueCode(q.get("clientId"), q.get("redirectUri"), token));
            }
            case "GET api/oauth2/getSsoRedirectUrl": {
                JsonElement redirect = data.getAsJsonObject("ssoRedirects").get(q.get("clientId"));
                if (redirect == null) return ok(null);
                String r = redirect.getAsString();
                return ok(Map.of("url", r + (r.contains("?") ? "&" : "?") + "zy_auth_code=" + issueCode(q.get("clientId"), r, token)));
            }
            case "GET api/session/list1":
                return sessionList(q);
            case "POST api/session/batch-delete": {
                List<String> deleted = new ArrayList<>(), failed = new ArrayList<>();
                for (JsonElement id : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray()) {
                    (sessions.removeIf(s -> s.sessionId.equals(id.getAsString())) ? deleted : failed).add(id.getAsString());
                }
                return ok(Map.of("deleted", deleted, "failed", failed));
            }
            case "POST api/appVersion/check-version":
            case "POST api/appVersion/get-version-info": {
                JsonObject v = data.getAsJsonObject("app").deepCopy();
                String verNo = v.get("verNo").getAsString();
                boolean newer = api.endsWith("get-version-info") || compareVersions(verNo, appVersion(ex)) > 0;
                v.addProperty("appType", in.has("type") ? in.get("type").getAsInt() : 2);
                if (!newer) v.addProperty("updateType", 3);
                v.addProperty("updateUrl", newer ? base + "/files/app-" + verNo + ".apk" : "");
                return ok(v);
            }
            case "POST api/appVersion/offlineConfig": {
                Long have = parseLong(in.has("version") ? in.get("version").getAsString() : null);
                return ok(have != null && have >= Long.parseLong(offline.get("version").getAsString()) ? null : offline);
            }
            case "POST agentConfig/listAgentCodeName":
                return ok(data.get("agents"));
            case "POST api/tag/list":
                return ok(data.get("tags"));
            case "POST api/home-ad-general": {
                Set<String> seen = adsReported.getOrDefault(token, Set.of());
                for (JsonElement ad : data.getAsJsonArray("homeAds")) {
                    if (!seen.contains(ad.getAsJsonObject().get("popupId").getAsString())) return ok(ad);
                }
                return ok(null);
            }
            case "POST api/home-ad-report":
                adsReported.computeIfAbsent(token, t -> new HashSet<>()).add(in.get("popupId").getAsString());
                return ok(null);
            case "POST api/mid-autumn-url":
                return ok(data.get("midAutumnUrl"));
            case "POST api/mid-autumn-popup":
                return ok(data.get("midAutumnPopup"));
            case "POST api/userCompanyRelation/checkInvited":
                return ok(data.get("checkInvited"));
            case "POST api/notify/message/pageList":
                return messagePage(in.has("pageNum") ? in.get("pageNum").getAsInt() : 1, in.has("pageSize") ? in.get("pageSize").getAsInt() : 10);
            case "POST api/user/updatePushId":
                pushIds.put(token, in.get("registrationID").getAsString());
                return ok(null);
            default:
        }
        if (api.startsWith("api/session/")) {
            String id = api.substring(12).replaceFirst("/title$", "");
            Session s = sessions.stream().filter(x -> x.sessionId.equals(id)).findFirst().orElse(null);
            if (s == null) return result(404, "session not found", null);
            if (method.equals("DELETE")) sessions.remove(s);
            else if (method.equals("PUT") && api.endsWith("/title")) s.title = in.get("title").getAsString();
            else return null;
            return ok(null);
        }
        if (method.equals("POST") && body.length > 2 && body[0] == '-' && body[1] == '-') return upload(body);
        return null;
    }

    private String issueCode(String clientId, String redirectUri, String token) {
        String code = UUID.randomUUID().toString().replace("-", "");
        authorizeCodes.put(code, new String[] {clientId, redirectUri, token});
        return code;
    }

    private Object sessionList(Map<String, String> q) {
        String start = q.getOrDefault("startDate", "0000-00-00"), end = q.getOrDefault("endDate", "9999-99-99");
        int pageSize = Integer.parseInt(q.getOrDefault("pageSize", "20"));
        List<Session> inRange = sessions.stream()
                .filter(s -> s.updatedAt.substring(0, 10).compareTo(start) >= 0 && s.updatedAt.substring(0, 10).compareTo(end) <= 0)
                .sorted(Comparator.comparing((Session s) -> s.updatedAt).thenComparing(s -> s.sessionId).reversed())
                .collect(Collectors.toList());
        int from = 0;
        for (int i = 0; i < inRange.size(); i++) if (inRange.get(i).sessionId.equals(q.get("cursorId"))) from = i + 1;
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("total", inRange.size());
        r.put("code", 200);
        r.put("data", inRange.subList(from, Math.min(inRange.size(), from + pageSize)));
        r.put("pageSize", pageSize);
        r.put("page", from / pageSize + 1);
        r.put("message", "success");
        return r;
    }

    private Object messagePage(int pageNum, int pageSize) {
        int unread = (int) messages.stream().filter(m -> m.readStatus == 0).count();
        List<Message> sorted = new ArrayList<>(messages);
        sorted.sort(Comparator.comparing((Message m) -> m.sendTime).reversed());
        sorted.forEach(m -> m.unreadCount = unread);
        int from = Math.min(sorted.size(), (pageNum - 1) * pageSize);
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("list", sorted.subList(from, Math.min(sorted.size(), from + pageSize)));
        page.put("pageNum", pageNum);
        page.put("pageSize", pageSize);
        page.put("pages", (sorted.size() + pageSize - 1) / pageSize);
        page.put("total", sorted.size());
        return ok(page);
    }

    /** Stores every file part of a multipart/form-data body; answers with its URL (a list for several). */
    private Object upload(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = text.substring(0, text.indexOf("\r\n"));
        List<String> urls = new ArrayList<>();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            java.util.regex.Matcher type = java.util.regex.Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
            String key = (++ids) + "_" + name.group(1).replaceAll("[^A-Za-z0-9._-]", "_");
            byte[] bytes = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            files.put(key, new StoredFile(type.find() ? type.group(1) : "application/octet-stream", bytes));
            urls.add(base + "/files/" + key);
        }
        if (urls.isEmpty()) return result(400, "no file in upload", null);
        return ok(urls.size() == 1 ? urls.get(0) : urls);
    }

    private static String token(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : ex.getRequestHeaders().getFirst("token");
        return token == null || token.isEmpty() ? null : token;
    }

    private static String appVersion(HttpExchange ex) {
        String v = ex.getRequestHeaders().getFirst("x-app-ver");
        return v != null ? v : ex.getRequestHeaders().getFirst("x-client-version");
    }

    /** Compares dotted version numbers part by part; a missing or non-numeric part counts as 0. */
    private static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\D+"), y = b == null ? new String[0] : b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, r = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != r) return Long.compare(p, r);
        }
        return 0;
    }

    private static Long parseLong(String s) {
        try { return s == null ? null : Long.parseLong(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Map<String, Object> ok(Object data) {
        return result(200, "success", data);
    }

    private static Map<String, Object> result(int code, String message, Object data) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", code);
        r.put("message", message);
        r.put("data", data);
        return r;
    }

    private static byte[] json(Object o) {
        return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** Zips every file under stubs/server/offline/ by its path there (dist/index.html, ...). */
    private static byte[] offlineZip() throws IOException {
        Path root = DIR.resolve("offline");
        Map<String, byte[]> entries = new java.util.TreeMap<>();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                entries.put(root.relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
            }
        }
        return zip(entries);
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String md5(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] b) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) hex.append(String.format("%02x", x));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
