// Stand-in for the app's servers (statistics, produce centre, music search, long video/STS, OSS object
// storage, music and cover files): one plain-JDK HTTP server on loopback over the data files in
// stubs/server/data. Test scope only; the launcher and the tests start it and point the app at it.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in backend. API for hosts and tests:
 * <ul>
 * <li>{@link #start()}: starts the server once per class loader on a free loopback port and returns its
 *   base URL, e.g. "http://127.0.0.1:41234/". The app reads its server addresses from the setting
 *   server_address (R.string.server_address, overridden by SharedPreferences "server_settings" key
 *   "server_address"); com.cytelix.explain.host.Backend.start() starts this server and writes that
 *   setting, which Robolectric clears before each test, so call it in each test.</li>
 * <li>{@link #requests()}: every request served, oldest first ({@link Recorded}: method, path, query,
 *   form fields, raw body, token header). {@link #reports()}: the fields (query + form) of each
 *   statistics report.</li>
 * <li>{@link #objects()}: the uploaded objects, keyed "bucket/objectKey".</li>
 * <li>{@link #isNlsToken(String)}: whether this server issued the speech token.</li>
 * </ul>
 * Endpoints (repeated slashes in paths are one; matched by path ending), answers {code:0, msg, data}:
 * <ul>
 * <li>POST statistics/uploadLogFromFrontend (form): stores the report.</li>
 * <li>POST produce-center/... with a JSON body {baseInfo:{...}, params:{...}} (code 1 without it):
 *   voice/listAllCateVoices → [{cateId, cateName, voiceDatas:[{avatarUrl, name, voice, channel}]}];
 *   voice/getAllVoiceCates → [{cateId, cateName}]; voice/getCateVoices {cateId} → [speaker];
 *   voice/getNlsAccessTokenForJiangjieApp → {appkey, token} (a new token each call);
 *   bgm/app/getAllBgmCates → [{cateId, cateName}]; bgm/pageCateBgm {cateId, pageNum, pageSize} →
 *   {objs:[{musicId, coverUrl, musicPath, musicName, duration(µs)}], totalSize}.</li>
 * <li>POST music/search, bare JSON {keyWord, pageNo, pageSize}: music whose name contains keyWord
 *   (ignoring case) → {objs, entityList, totalSize, currentPage, nextPage, prePage, pageSize,
 *   curPageFirstRecNum, curPageLastRecNum, offset}.</li>
 * <li>POST oss/producevideo/getStsToken (form type, fileType, token) or GET (query uploadId, token):
 *   STS credentials for one upload → {Hosts:[base], Host, Bucket, FileName, Upload, AccessKeyId,
 *   AccessKeySecret, SecurityToken, Expiration}; the GET renews the credentials of upload uploadId.</li>
 * <li>PUT /bucket/objectKey (path style, as the OSS SDK sends to an IP endpoint): stores the body if it
 *   is signed (OSS header signature) with live credentials issued here, else 403.</li>
 * <li>GET music/*, cover/* (data files) and GET /bucket/objectKey (stored objects).</li>
 * </ul>
 * Data: stubs/server/data (music.json, voices.json, music/, cover/), or the system property standin.data.
 * Paths in the data are relative to the base URL.
 */
public final class StandInBackend {
    private static final String NLS_APPKEY = "standin-nls-appkey";
    private static final long STS_LIFETIME_MS = 3600_000L;

    private static String baseUrl;
    private static File dataDir;
    private static final Gson GSON = new Gson();
    private static final List<Recorded> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, byte[]> OBJECTS = new ConcurrentHashMap<>();
    private static final Map<String, String> NLS_TOKENS = new ConcurrentHashMap<>();
    /** AccessKeyId → {secret, security token, expiry millis, bucket, fileName}. */
    private static final Map<String, String[]> STS = new ConcurrentHashMap<>();
    /** uploadId → fileName. */
    private static final Map<String, String> UPLOADS = new ConcurrentHashMap<>();

    /** One request as served. */
    public static final class Recorded {
        public final String method, path, body, token;
        public final Map<String, String> query, form;

        Recorded(String method, String path, Map<String, String> query, Map<String, String> form, String body, String token) {
            this.method = method; this.path = path; this.query = query; this.form = form; this.body = body; this.token = token;
        }
    }

    private StandInBackend() {
    }

    public static synchronized String start() {
        if (baseUrl != null) return baseUrl;
        try {
            dataDir = new File(System.getProperty("standin.data", "stubs/server/data")).getAbsoluteFile();
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", StandInBackend::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-backend");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            return baseUrl;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in backend did not start", e);
        }
    }

    public static List<Recorded> requests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    public static List<Map<String, String>> reports() {
        List<Map<String, String>> reports = new ArrayList<>();
        for (Recorded r : requests()) {
            if (r.path.endsWith("/statistics/uploadLogFromFrontend")) {
                Map<String, String> fields = new LinkedHashMap<>(r.query);
                fields.putAll(r.form);
                reports.add(fields);
            }
        }
        return reports;
    }

    public static Map<String, byte[]> objects() {
        return new TreeMap<>(OBJECTS);
    }

    public static boolean isNlsToken(String token) {
        return token != null && NLS_TOKENS.containsKey(token);
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ("/" + ex.getRequestURI().getRawSchemeSpecificPart()).replaceFirst("\\?.*", "").replaceAll("/{2,}", "/"); // "//x/y" would parse as host x
            byte[] raw = ex.getRequestBody().readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> query = decodeForm(ex.getRequestURI().getRawQuery());
            Map<String, String> form = contentType.startsWith("application/x-www-form-urlencoded") ? decodeForm(body) : Collections.emptyMap();
            REQUESTS.add(new Recorded(method, path, query, form, form.isEmpty() ? body : "", ex.getRequestHeaders().getFirst("token")));

            if ("PUT".equals(method)) {
                putObject(ex, path, raw);
            } else if ("GET".equals(method) && (path.startsWith("/music/") || path.startsWith("/cover/"))) {
                File file = new File(dataDir, URLDecoder.decode(path.substring(1), "UTF-8"));
                if (!file.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator) || !file.isFile()) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, path.endsWith(".png") ? "image/png" : "audio/mpeg", Files.readAllBytes(file.toPath()));
                }
            } else if ("GET".equals(method) && OBJECTS.containsKey(path.substring(1))) {
                send(ex, 200, "application/octet-stream", OBJECTS.get(path.substring(1)));
            } else if (path.endsWith("/statistics/uploadLogFromFrontend")) {
                ok(ex, null);
            } else if (path.endsWith("/oss/producevideo/getStsToken")) {
                Map<String, String> fields = new LinkedHashMap<>(query);
                fields.putAll(form);
                ok(ex, stsToken(fields.get("uploadId")));
            } else if (path.endsWith("/music/search")) {
                ok(ex, search(JsonParser.parseString(body).getAsJsonObject()));
            } else if (path.contains("/produce-center/")) {
                JsonElement envelope = body.isEmpty() ? null : JsonParser.parseString(body);
                if (envelope == null || !envelope.isJsonObject() || !envelope.getAsJsonObject().has("baseInfo")
                        || !envelope.getAsJsonObject().has("params")) {
                    answer(ex, 1, "request body lacks the baseInfo/params envelope", null);
                } else {
                    produceCenter(ex, path, envelope.getAsJsonObject().getAsJsonObject("params"));
                }
            } else {
                send(ex, 404, "text/plain", ("no endpoint " + method + " " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void produceCenter(HttpExchange ex, String path, JsonObject params) throws IOException {
        JsonArray voices = data("voices.json");
        JsonArray music = data("music.json");
        if (path.endsWith("/voice/listAllCateVoices")) {
            ok(ex, voices);
        } else if (path.endsWith("/voice/getAllVoiceCates")) {
            ok(ex, categories(voices));
        } else if (path.endsWith("/voice/getCateVoices")) {
            JsonObject cate = category(voices, params);
            ok(ex, cate == null ? new JsonArray() : cate.get("voiceDatas"));
        } else if (path.endsWith("/voice/getNlsAccessTokenForJiangjieApp")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            NLS_TOKENS.put(token, NLS_APPKEY);
            JsonObject data = new JsonObject();
            data.addProperty("appkey", NLS_APPKEY);
            data.addProperty("token", token);
            ok(ex, data);
        } else if (path.endsWith("/bgm/app/getAllBgmCates")) {
            ok(ex, categories(music));
        } else if (path.endsWith("/bgm/pageCateBgm")) {
            JsonObject cate = category(music, params);
            List<JsonElement> all = new ArrayList<>();
            if (cate != null) cate.getAsJsonArray("musics").forEach(all::add);
            JsonObject page = page(all, intParam(params, "pageNum", 1), intParam(params, "pageSize", 20));
            page.remove("entityList");
            ok(ex, page);
        } else {
            send(ex, 404, "text/plain", ("no endpoint " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonObject search(JsonObject request) {
        String keyWord = request.has("keyWord") ? request.get("keyWord").getAsString().trim().toLowerCase(Locale.ROOT) : "";
        List<JsonElement> found = new ArrayList<>();
        for (JsonElement cate : data("music.json")) {
            for (JsonElement m : cate.getAsJsonObject().getAsJsonArray("musics")) {
                String name = m.getAsJsonObject().get("musicName").getAsString().toLowerCase(Locale.ROOT);
                if (!keyWord.isEmpty() && name.contains(keyWord)) found.add(m);
            }
        }
        return page(found, intParam(request, "pageNo", 1), intParam(request, "pageSize", 20));
    }

    private static JsonObject page(List<JsonElement> all, int pageNo, int pageSize) {
        pageNo = Math.max(1, pageNo);
        pageSize = Math.max(1, pageSize);
        int from = Math.min(all.size(), (pageNo - 1) * pageSize), to = Math.min(all.size(), from + pageSize);
        JsonArray objs = new JsonArray();
        all.subList(from, to).forEach(objs::add);
        JsonObject page = new JsonObject();
        page.add("objs", objs);
        page.add("entityList", objs.deepCopy());
        page.addProperty("totalSize", all.size());
        page.addProperty("currentPage", pageNo);
        page.addProperty("nextPage", to < all.size() ? pageNo + 1 : pageNo);
        page.addProperty("prePage", Math.max(1, pageNo - 1));
        page.addProperty("pageSize", pageSize);
        page.addProperty("curPageFirstRecNum", to > from ? from + 1 : 0);
        page.addProperty("curPageLastRecNum", to);
        page.addProperty("offset", from);
        return page;
    }

    private static JsonObject stsToken(String uploadId) {
        if (uploadId == null || !UPLOADS.containsKey(uploadId)) {
            uploadId = UUID.randomUUID().toString().replace("-", "");
            UPLOADS.put(uploadId, "longvideo/" + uploadId + ".mp4");
        }
        String keyId = "STS." + UUID.randomUUID().toString().replace("-", "");
        String secret = UUID.randomUUID().toString().replace("-", "");
        String securityToken = UUID.randomUUID().toString();
        long expiry = System.currentTimeMillis() + STS_LIFETIME_MS;
        String bucket = "standin-video";
        STS.put(keyId, new String[]{secret, securityToken, String.valueOf(expiry), bucket, UPLOADS.get(uploadId)});
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String host = baseUrl.substring(0, baseUrl.length() - 1);
        JsonObject token = new JsonObject();
        JsonArray hosts = new JsonArray();
        hosts.add(host);
        token.add("Hosts", hosts);
        token.addProperty("Host", host);
        token.addProperty("Bucket", bucket);
        token.addProperty("FileName", UPLOADS.get(uploadId));
        token.addProperty("Upload", uploadId);
        token.addProperty("AccessKeyId", keyId);
        token.addProperty("AccessKeySecret", secret);
        token.addProperty("SecurityToken", securityToken);
        token.addProperty("Expiration", iso.format(new Date(expiry)));
        return token;
    }

    /** Checks the OSS header signature (Authorization: OSS keyId:base64(hmac-sha1(secret, stringToSign))). */
    private static void putObject(HttpExchange ex, String path, byte[] content) throws IOException {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String[] keyAndSignature = auth.startsWith("OSS ") ? auth.substring(4).split(":", 2) : new String[0];
        String[] sts = keyAndSignature.length == 2 ? STS.get(keyAndSignature[0]) : null;
        if (sts == null || Long.parseLong(sts[2]) < System.currentTimeMillis()
                || !sts[1].equals(ex.getRequestHeaders().getFirst("x-oss-security-token"))
                || !keyAndSignature[1].equals(sign(ex, path, sts[0]))) {
            send(ex, 403, "application/xml", "<Error><Code>AccessDenied</Code></Error>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        OBJECTS.put(URLDecoder.decode(path.substring(1), "UTF-8"), content);
        try {
            StringBuilder etag = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) etag.append(String.format("%02X", b));
            ex.getResponseHeaders().add("ETag", etag.append('"').toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ex.getResponseHeaders().add("x-oss-request-id", UUID.randomUUID().toString());
        send(ex, 200, "application/xml", new byte[0]);
    }

    private static String sign(HttpExchange ex, String path, String secret) {
        StringBuilder s = new StringBuilder(ex.getRequestMethod()).append('\n');
        for (String h : new String[]{"Content-MD5", "Content-Type", "Date"}) {
            String v = ex.getRequestHeaders().getFirst(h);
            s.append(v == null ? "" : v.trim()).append('\n');
        }
        TreeMap<String, String> ossHeaders = new TreeMap<>();
        ex.getRequestHeaders().forEach((k, v) -> {
            if (k.toLowerCase(Locale.ROOT).startsWith("x-oss-")) ossHeaders.put(k.toLowerCase(Locale.ROOT), v.get(0).trim());
        });
        ossHeaders.forEach((k, v) -> s.append(k).append(':').append(v).append('\n'));
        try {
            s.append(URLDecoder.decode(path, "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(s.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonArray categories(JsonArray cates) {
        JsonArray out = new JsonArray();
        for (JsonElement c : cates) {
            JsonObject o = new JsonObject();
            o.add("cateId", c.getAsJsonObject().get("cateId"));
            o.add("cateName", c.getAsJsonObject().get("cateName"));
            out.add(o);
        }
        return out;
    }

    private static JsonObject category(JsonArray cates, JsonObject params) {
        int cateId = intParam(params, "cateId", -1);
        for (JsonElement c : cates) {
            if (c.getAsJsonObject().get("cateId").getAsInt() == cateId) return c.getAsJsonObject();
        }
        return null;
    }

    private static int intParam(JsonObject o, String name, int fallback) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsInt() : fallback;
    }

    /** A data file with every relative avatarUrl/coverUrl/musicPath made absolute on this server. */
    private static JsonArray data(String name) {
        try {
            String json = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
            return JsonParser.parseString(json.replaceAll("\"(avatarUrl|coverUrl|musicPath)\":\\s*\"(?!https?:)", "\"$1\": \"" + baseUrl))
                    .getAsJsonArray();
        } catch (IOException e) {
            throw new IllegalStateException("no data file " + name, e);
        }
    }

    private static void ok(HttpExchange ex, Object data) throws IOException {
        answer(ex, 0, "success", data);
    }

    private static void answer(HttpExchange ex, int code, String msg, Object data) throws IOException {
        JsonObject response = new JsonObject();
        response.addProperty("code", code);
        response.addProperty("msg", msg);
        response.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
        send(ex, 200, "application/json; charset=utf-8", response.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> decodeForm(String raw) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return fields;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            fields.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }
}
