// Replacement for Facebook's Graph/REST APIs, bit.ly and the sign-in page, for tests.
// This file: HTTPS (443) and HTTP (80) plumbing on com.sun.net.httpserver, request parsing
// (facebook-api.md section 1) and the handlers, routed by the Host header.
package com.zalsara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReplacementServer {
    private static final String FLAG = "stubs.running";
    private static State state;

    private ReplacementServer() {}

    /**
     * Starts the servers once per JVM: the "stubs.running" system property (and a lock on an
     * interned string) make later calls, from any class loader, do nothing. Binds HTTPS 443 and
     * HTTP 80 on System property stubs.address (default 127.0.0.1); the TLS key comes from the
     * javax.net.ssl.trustStore PKCS12 file; the seed from stubs.seed (default stubs/seed.json).
     */
    public static synchronized void start() {
        synchronized (FLAG) {
            if (System.getProperty(FLAG) != null) return;
            try {
                startServers();
            } catch (Exception e) {
                throw new IllegalStateException("replacement server did not start", e);
            }
            System.setProperty(FLAG, "true");
        }
    }

    /** Starts the servers and blocks, for manual runs. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.err.println("replacement server up on " + System.getProperty("stubs.address", "127.0.0.1") + ":443 and :80");
        new CountDownLatch(1).await();
    }

    private static void startServers() throws Exception {
        state = State.load(Paths.get(System.getProperty("stubs.seed", "stubs/seed.json")));
        String address = System.getProperty("stubs.address", "127.0.0.1");
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubs-handler");
            t.setDaemon(true);
            return t;
        });
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(address, 80), 64);
        } catch (IOException e) {
            https.stop(0);
            throw e;
        }
        for (HttpServer s : new HttpServer[] {https, http}) {
            s.createContext("/", ReplacementServer::handle);
            s.setExecutor(pool);
        }
        // The dispatcher threads inherit daemon status from the thread that starts them.
        Thread starter = new Thread(() -> { https.start(); http.start(); }, "stubs-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    // ---- plumbing ----

    static final class Request {
        String method, host;
        final List<String> path = new ArrayList<>();
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        String param(String k) { return params.get(k); }
        String param(String k, String dflt) { String v = params.get(k); return v == null ? dflt : v; }
    }

    static final class Response {
        final int status;
        final String type;
        final byte[] body;
        final String location;

        Response(int status, String type, byte[] body, String location) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
        }

        static Response text(int status, String type, String body) {
            return new Response(status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8), null);
        }

        static Response json(int status, Object json) { return text(status, "application/json", json.toString()); }
        static Response redirect(int status, String to) { return new Response(status, "text/plain", new byte[0], to); }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Response r;
        Request q = null;
        try {
            q = parse(ex);
            synchronized (state) {
                r = route(q);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            r = Response.text(500, "application/json", "{\"error_code\":1,\"error_msg\":\"An unknown error occurred\"}");
        }
        if (Boolean.getBoolean("stubs.verbose"))
            System.err.println("stubs: " + ex.getRequestMethod() + " " + (q == null ? "?" : q.host) + " " + ex.getRequestURI() + " -> " + r.status);
        if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    /** Section 1.1: a '&' in the path starts extra parameters; merged with query and body. */
    static Request parse(HttpExchange ex) throws IOException {
        Request q = new Request();
        q.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.toLowerCase(Locale.ROOT);
        q.host = host.replaceFirst(":\\d+$", "");
        String raw = ex.getRequestURI().getRawPath();
        if (raw == null) raw = "/";
        int amp = raw.indexOf('&');
        if (amp >= 0) {
            form(q.params, raw.substring(amp + 1), StandardCharsets.UTF_8);
            raw = raw.substring(0, amp);
        }
        for (String seg : raw.split("/")) if (!seg.isEmpty()) q.path.add(decode(seg, StandardCharsets.UTF_8));
        form(q.params, ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
        byte[] body = ex.getRequestBody().readAllBytes();   // HttpServer undoes chunked transfer coding
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            String boundary = attribute(type, "boundary");
            if (boundary != null) multipart(body, boundary, q.params, q.files);
        } else if (body.length > 0) {
            String cs = attribute(type, "charset");
            Charset charset = StandardCharsets.ISO_8859_1;
            try {
                if (cs != null) charset = Charset.forName(cs);
            } catch (RuntimeException ignored) {
                // unknown charset: keep Latin-1
            }
            form(q.params, new String(body, StandardCharsets.ISO_8859_1), charset);
        }
        return q;
    }

    private static void form(Map<String, String> into, String s, Charset cs) {
        if (s == null) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            into.put(decode(eq < 0 ? kv : kv.substring(0, eq), cs), eq < 0 ? "" : decode(kv.substring(eq + 1), cs));
        }
    }

    private static String decode(String s, Charset cs) {
        try {
            return URLDecoder.decode(s, cs);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String attribute(String header, String name) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + name + "=(\"([^\"]*)\"|[^;\\s]*)").matcher(header);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    /** multipart/form-data: text parts (UTF-8) into params, parts with a filename into files. */
    static void multipart(byte[] b, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;   // closing delimiter
            int headEnd = indexOf(b, blank, start);
            if (headEnd < 0) break;
            String head = new String(b, start, headEnd - start, StandardCharsets.ISO_8859_1);
            int end = indexOf(b, next, headEnd + 4);
            if (end < 0) break;
            byte[] data = Arrays.copyOfRange(b, headEnd + 4, end);
            String name = attribute(head, "name"), filename = attribute(head, "filename");
            if (name != null) {
                if (filename != null) files.put(name, data);
                else params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = end + 2;
        }
    }

    private static int indexOf(byte[] b, byte[] p, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- routing ----

    static Response route(Request q) throws JSONException {
        switch (q.host) {
            case "api.facebook.com":
            case "api-video.facebook.com":
                return rest(q);
            case "graph.facebook.com":
            case "graph-video.facebook.com":
                return graph(q);
            case "api.bit.ly":
                return bitly(q);
            case "photo-app.example":
                return Response.text(200, "text/html", "<html><body><p>Signed in.</p></body></html>");
            default:
                return Response.text(404, "text/plain", "unknown host " + q.host);
        }
    }

    // ---- REST (api.facebook.com/method/<name>) ----

    private static Response restError(Request q, int code, String msg) throws JSONException {
        JSONArray args = new JSONArray();
        for (Map.Entry<String, String> e : q.params.entrySet())
            args.put(new JSONObject().put("key", e.getKey()).put("value", e.getValue()));
        return Response.json(200, new JSONObject().put("error_code", code).put("error_msg", msg).put("request_args", args));
    }

    /**
     * Every answer here is JSON and the format parameter is never read. The real REST API answers
     * in XML unless format=json is sent.
     */
    static Response rest(Request q) throws JSONException {
        if (q.path.size() != 2 || !q.path.get(0).equals("method")) return restError(q, 3, "Unknown method");
        Long me = state.subject(q.param("access_token"));
        if (me == null) return restError(q, 190, "Invalid OAuth 2.0 Access Token");
        try {
            switch (q.path.get(1).toLowerCase(Locale.ROOT)) {
                case "fql.query":
                    return Response.json(200, Fql.query(state, me, q.param("query")));
                case "fql.multiquery": {
                    JSONObject qs;
                    try {
                        qs = new JSONObject(q.param("queries", ""));
                    } catch (JSONException e) {
                        return restError(q, 100, "Invalid parameter: queries");
                    }
                    // Each named query runs on its own. A query that refers to another by #name,
                    // as real fql.multiquery allows, fails to parse, and that Failure ends the
                    // whole call with one error.
                    JSONArray out = new JSONArray();
                    for (java.util.Iterator<String> it = qs.keys(); it.hasNext(); ) {
                        String name = it.next();
                        out.put(new JSONObject().put("name", name).put("fql_result_set", Fql.query(state, me, qs.getString(name))));
                    }
                    return Response.json(200, out);
                }
                case "photos.upload":
                    return photosUpload(q, me);
                case "photos.addtag":
                    return photosAddTag(q, me);
                case "video.getuploadlimits": {
                    State.User u = state.get(me, State.User.class);
                    boolean verified = u != null && u.verified;
                    return Response.json(200, new JSONObject().put("length", verified ? 1200 : 120)
                            .put("size", verified ? 1073741824L : 104857600L));
                }
                default:
                    return restError(q, 3, "Unknown method");
            }
        } catch (Fql.Failure e) {
            return restError(q, e.code, e.getMessage());
        }
    }

    private static Response photosUpload(Request q, long me) throws JSONException {
        String aid = q.param("aid", "");
        State.Album a = aid.isEmpty() || aid.equals("me") ? state.defaultAlbum(me) : state.albumByAid(aid);
        if (a == null || a.owner != me) return restError(q, 120, "Invalid album id");
        byte[] src = q.files.get("source");
        if (src == null || src.length == 0) return restError(q, 324, "Requires upload file");
        State.Photo p = state.addPhoto(a, q.param("caption"), src);
        return Response.json(200, new JSONObject().put("pid", State.pid(p)).put("aid", State.aid(a))
                .put("owner", p.owner).put("object_id", p.id).put("src", State.picture(p.id))
                .put("src_big", State.source(p.id)).put("src_small", State.picture(p.id))
                .put("link", "https://www.facebook.com/photo.php?fbid=" + p.id)
                .put("caption", p.caption).put("created", p.created));
    }

    private static Response photosAddTag(Request q, long me) throws JSONException {
        State.Photo p = state.photoByPid(q.param("pid", ""));
        if (p == null) return restError(q, 100, "Invalid parameter: pid");
        JSONArray tags;
        try {
            String t = q.param("tags", "");
            tags = !t.isEmpty() ? new JSONArray(t) : new JSONArray().put(new JSONObject()
                    .put("tag_uid", q.param("tag_uid")).put("tag_text", q.param("tag_text"))
                    .put("x", q.param("x")).put("y", q.param("y")));
        } catch (JSONException e) {
            return restError(q, 100, "Invalid parameter: tags");
        }
        List<Object[]> todo = new ArrayList<>();
        for (int i = 0; i < tags.length(); i++) {
            JSONObject t = tags.optJSONObject(i);
            if (t == null) return restError(q, 100, "Invalid parameter: tags");
            Long uid = null;
            String text = t.optString("tag_text", "");
            if (!t.isNull("tag_uid")) {
                try {
                    uid = Long.parseLong(t.get("tag_uid").toString());
                } catch (NumberFormatException e) {
                    return restError(q, 322, "Invalid photo tag subject");
                }
                if (state.get(uid, State.User.class) == null) return restError(q, 322, "Invalid photo tag subject");
            } else if (text.isEmpty()) {
                return restError(q, 322, "Invalid photo tag subject");
            }
            double x = t.optDouble("x", 50), y = t.optDouble("y", 50);
            if (Double.isNaN(x) || Double.isNaN(y)) return restError(q, 100, "Invalid parameter: x, y");
            todo.add(new Object[] {uid, text, x, y});
        }
        for (Object[] t : todo) state.tag(p, (Long) t[0], (String) t[1], (Double) t[2], (Double) t[3], me, State.now());
        return Response.text(200, "application/json", "true");
    }

    // ---- Graph (graph.facebook.com, graph-video.facebook.com) ----

    private static Response graphError(int code, String msg) throws JSONException {
        return Response.json(400, new JSONObject().put("error",
                new JSONObject().put("message", msg).put("type", "OAuthException").put("code", code)).put("error_msg", msg));
    }

    static Response graph(Request q) throws JSONException {
        List<String> p = q.path;
        // The fixed signInUser is signed in at once. No login or permission dialog is shown,
        // client_id and scope are ignored, and no token check is made before the redirect.
        if (p.size() == 2 && p.get(0).equals("oauth") && p.get(1).equals("authorize")) {
            State.User u = state.get(state.signInUser, State.User.class);
            return Response.redirect(302, q.param("redirect_uri", "") + "#access_token=" + u.token + "&expires_in=0");
        }
        if (p.size() == 2 && (p.get(1).equals("picture") || p.get(1).equals("source")) && p.get(0).matches("\\d+"))
            return media(Long.parseLong(p.get(0)), p.get(1), q.param("type", "small"));
        Long me = state.subject(q.param("access_token"));
        if (me == null) return graphError(190, "Invalid OAuth access token.");
        if (p.size() != 2 || !(p.get(0).equals("me") || p.get(0).matches("\\d+")))
            return graphError(100, "Unsupported " + q.method.toLowerCase(Locale.ROOT) + " request.");
        long id = p.get(0).equals("me") ? me : Long.parseLong(p.get(0));
        boolean post = q.method.equals("POST");
        boolean delete = q.method.equals("DELETE") || "delete".equalsIgnoreCase(q.param("method"));
        Object target = state.objects.get(id);
        switch (p.get(1) + (post ? " POST" : "")) {
            case "accounts": {
                JSONArray a = new JSONArray();
                for (State.Page pg : state.all(State.Page.class))
                    if (id == me && pg.admins.contains(me))
                        a.put(new JSONObject().put("name", pg.name).put("access_token", pg.token)
                                .put("category", pg.category).put("id", String.valueOf(pg.id)));
                return Response.json(200, State.data(a));
            }
            case "albums": {
                if (!(target instanceof State.Node)) return graphError(803, "(#803) Some of the aliases you requested do not exist: " + id);
                JSONArray a = new JSONArray();
                if (target instanceof State.Page || state.circle(me).contains(id))
                    for (State.Album al : state.all(State.Album.class)) if (al.owner == id) a.put(state.graphAlbum(al));
                return Response.json(200, State.data(a));
            }
            case "albums POST": {
                if (!(target instanceof State.Node)) return graphError(803, "(#803) Some of the aliases you requested do not exist: " + id);
                if (id != me) return graphError(200, "(#200) Permissions error");
                String name = q.param("name", "").trim();
                if (name.isEmpty()) return graphError(100, "(#100) Invalid parameter: name");
                State.Album al = state.addAlbum(id, name, q.param("description"), q.param("location"), q.param("privacy"), "normal");
                return Response.json(200, new JSONObject().put("id", String.valueOf(al.id)));
            }
            case "photos": {
                if (!(target instanceof State.Album)) return graphError(100, "Unsupported get request.");
                // Only limit is read here. The offset, since, until and cursor parameters that
                // Graph uses for paging are ignored.
                int limit = 25;
                try {
                    limit = Integer.parseInt(q.param("limit", "25"));
                } catch (NumberFormatException ignored) {
                    // keep the default
                }
                JSONArray a = new JSONArray();
                for (State.Photo ph : state.photos(id)) if (a.length() < limit) a.put(state.graphPhoto(ph));
                return Response.json(200, State.data(a));
            }
            case "photos POST": {
                if (!(target instanceof State.Album)) return graphError(100, "Unsupported post request.");
                State.Album al = (State.Album) target;
                if (al.owner != me) return graphError(200, "(#200) Permissions error");
                byte[] src = q.files.get("source");
                if (src == null || src.length == 0) return graphError(324, "(#324) Requires upload file");
                State.Photo ph = state.addPhoto(al, q.param("message", q.param("name")), src);
                return Response.json(200, new JSONObject().put("id", String.valueOf(ph.id)));
            }
            case "videos": {   // the videos the user is tagged in
                JSONArray a = new JSONArray();
                for (State.Video v : state.all(State.Video.class)) if (v.tagged.contains(id)) a.put(state.graphVideo(v));
                return Response.json(200, State.data(a));
            }
            case "videos POST": {
                if (!(target instanceof State.Node)) return graphError(803, "(#803) Some of the aliases you requested do not exist: " + id);
                if (id != me) return graphError(200, "(#200) Permissions error");
                byte[] src = q.files.get("source");
                if (src == null || src.length == 0) return graphError(353, "(#353) You must select a video file to upload.");
                State.Video v = state.addVideo(id, q.param("title"), q.param("description"), q.param("privacy"), src);
                return Response.json(200, new JSONObject().put("id", String.valueOf(v.id)));
            }
            // No limit or paging is applied. Every post from or to someone in the caller's circle
            // comes back in one answer, newest update first, with ties going to the higher id.
            // Real Graph returns the feed a page at a time.
            case "home": {
                if (id != me) return graphError(200, "(#200) Permissions error");
                java.util.Set<Long> circle = state.circle(me);
                List<State.Post> posts = new ArrayList<>();
                for (State.Post ps : state.all(State.Post.class))
                    if (circle.contains(ps.from) || ps.to.stream().anyMatch(circle::contains)) posts.add(ps);
                posts.sort((x, y) -> x.updated != y.updated ? Long.compare(y.updated, x.updated) : Long.compare(y.id, x.id));
                JSONArray a = new JSONArray();
                for (State.Post ps : posts) a.put(state.graphPost(ps));
                return Response.json(200, State.data(a));
            }
            case "comments": {
                if (!(target instanceof State.Post)) return graphError(100, "Unsupported get request.");
                JSONArray a = new JSONArray();
                for (State.Comment c : ((State.Post) target).comments) a.put(state.graphComment(c));
                return Response.json(200, State.data(a));
            }
            case "comments POST": {
                if (!(target instanceof State.Post)) return graphError(100, "Unsupported post request.");
                String msg = q.param("message", "");
                if (msg.trim().isEmpty()) return graphError(100, "(#100) A message is required");
                State.Comment c = state.addComment((State.Post) target, me, msg);
                return Response.json(200, new JSONObject().put("id", String.valueOf(c.id)));
            }
            case "likes":
                if (!(target instanceof State.Post)) return graphError(100, "Unsupported get request.");
                return Response.json(200, State.data(state.likes((State.Post) target)));
            case "likes POST":
                if (!(target instanceof State.Post)) return graphError(100, "Unsupported post request.");
                if (delete) ((State.Post) target).likes.remove(me);
                else ((State.Post) target).likes.add(me);
                return Response.text(200, "application/json", "true");
            default:
                return graphError(100, "Unsupported " + q.method.toLowerCase(Locale.ROOT) + " request.");
        }
    }

    /** /<id>/picture and /<id>/source: always real bytes with status 200, no token needed. */
    private static Response media(long id, String kind, String type) throws JSONException {
        Object o = state.objects.get(id);
        if (o instanceof State.Album) {   // the album cover: its newest photo
            List<State.Photo> ps = state.photos(id);
            if (!ps.isEmpty()) o = ps.get(0);
        }
        if (o instanceof State.Photo) return bytes(((State.Photo) o).bytes, "image/jpeg");
        if (o instanceof State.Video && kind.equals("source")) return bytes(((State.Video) o).bytes, "video/mp4");
        if (o == null || kind.equals("source")) return graphError(803, "(#803) Some of the aliases you requested do not exist: " + id);
        // For a node without stored bytes, a generated square PNG is returned: 50, 100 or 200
        // pixels for small, normal or large, and 50 for any other type. Graph instead answers a
        // picture request with a redirect to the image's address.
        int size = type.equals("large") ? 200 : type.equals("normal") ? 100 : 50;
        return bytes(State.png(id, size, size), "image/png");
    }

    private static Response bytes(byte[] b, String dflt) {
        String type = b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' ? "image/png"
                : b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 ? "image/jpeg"
                : b.length > 3 && b[0] == 'G' && b[1] == 'I' ? "image/gif" : dflt;
        return new Response(200, type, b, null);
    }

    // ---- bit.ly (http://api.bit.ly) ----

    static Response bitly(Request q) {
        // Credentials (login, apiKey, access_token) and the format parameter are never checked.
        // Real v3/shorten rejects a call without credentials and answers in JSON by default, while
        // this returns the short link as plain text.
        if (q.path.size() == 2 && q.path.get(0).equals("v3") && q.path.get(1).equals("shorten")) {
            String url = q.param("longUrl", "");
            if (url.isEmpty()) return Response.text(500, "text/plain", "MISSING_ARG_LONGURL");
            if (!url.matches("(?is)https?://.+")) return Response.text(500, "text/plain", "INVALID_URI");
            return Response.text(200, "text/plain", "http://api.bit.ly/" + state.shorten(url));
        }
        // Short links are handed out and resolved on api.bit.ly itself, where the real service
        // uses the bit.ly domain for them.
        String longUrl = q.path.size() == 1 ? state.shortUrls.get(q.path.get(0)) : null;
        if (longUrl == null) return Response.text(404, "text/plain", "NOT_FOUND");
        return Response.redirect(301, longUrl);
    }
}
