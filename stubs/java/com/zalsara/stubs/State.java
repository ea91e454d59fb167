// Replacement for Facebook's Graph/REST APIs, bit.ly and the sign-in page, for tests.
// This file: the in-memory data (users, pages, albums, photos, tags, videos, posts, comments,
// likes, short URLs), seeded from stubs/seed.json, and its JSON views. Callers hold the lock.
package com.zalsara.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds every seeded and newly written object in one id-keyed map and renders them as Graph-style
 * JSON. load reads the seed in a fixed order: users, then pages, albums, photos, videos, and posts
 * with their comments. That order matters because each photo looks up its album to take the
 * album's owner, and a missing album stops the load. put rejects ids that are zero, negative or
 * already used, and raises nextId past the largest id. All add methods then take nextId as the new
 * id, so ids stay unique across every kind. Friend lists are made symmetric after all users are
 * read, and the first user becomes signInUser.
 */
final class State {
    static final String GRAPH = "https://graph.facebook.com/";
    static final String DEFAULT_ALBUM = "Mobile Uploads";

    static class Node { long id; String name = ""; String token; }
    static final class User extends Node { boolean verified; final Set<Long> friends = new LinkedHashSet<>(); }
    static final class Page extends Node { String category = "", type = ""; long fanCount; final Set<Long> admins = new LinkedHashSet<>(); }
    static final class Album { long id, owner, created, updated; String name, description = "", location = "", privacy = "", type = "normal"; }
    static final class Photo { long id, album, owner, created, updated; String caption = ""; byte[] bytes; final List<Tag> tags = new ArrayList<>(); }
    static final class Tag { Long uid; String text; double x, y; long tagger, created; }
    static final class Video { long id, owner, created, updated; String title = "", description = "", privacy = ""; byte[] bytes; final Set<Long> tagged = new LinkedHashSet<>(); }
    static final class Post { long id, from, created, updated; final List<Long> to = new ArrayList<>(); String message, type = "status"; Long photo; final Set<Long> likes = new LinkedHashSet<>(); final List<Comment> comments = new ArrayList<>(); }
    static final class Comment { long id, post, from, created; String message; }

    final Map<Long, Object> objects = new LinkedHashMap<>();   // every object by its id (ids unique across kinds)
    final Map<String, Long> tokens = new HashMap<>();          // access token -> user or page id
    final Map<String, String> shortUrls = new LinkedHashMap<>(); // bit.ly hash -> long URL
    long nextId = 1, signInUser;

    // ---- loading ----

    static State load(Path file) throws IOException, JSONException {
        JSONObject s = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        State st = new State();
        JSONArray a = s.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = st.node(new User(), o);
            u.verified = o.optBoolean("verified", false);
            for (long f : longs(o.optJSONArray("friends"))) u.friends.add(f);
            if (i == 0) st.signInUser = u.id;
        }
        for (User u : st.all(User.class))   // friendship is symmetric
            for (long f : u.friends) { User v = st.get(f, User.class); if (v != null) v.friends.add(u.id); }
        a = s.optJSONArray("pages");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Page p = st.node(new Page(), o);
            p.category = o.optString("category", "");
            p.type = o.optString("type", "");
            p.fanCount = o.optLong("fan_count", 0);
            for (long u : longs(o.optJSONArray("admins"))) p.admins.add(u);
        }
        a = s.optJSONArray("albums");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Album al = new Album();
            al.id = o.getLong("id");
            al.owner = o.getLong("owner");
            al.name = o.getString("name");
            al.description = o.optString("description", "");
            al.location = o.optString("location", "");
            al.privacy = o.optString("privacy", "");
            al.created = al.updated = time(o.getString("created"));
            st.put(al.id, al);
        }
        a = s.optJSONArray("photos");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Album al = st.get(o.getLong("album"), Album.class);
            Photo p = new Photo();
            p.id = o.getLong("id");
            p.album = al.id;
            p.owner = al.owner;
            p.caption = o.optString("caption", "");
            p.created = p.updated = time(o.getString("created"));
            // Every seeded photo gets a generated PNG: a flat colour taken from its id, with a
            // white diagonal line. Facebook instead serves the image that was actually uploaded as
            // the photo's source.
            p.bytes = png(p.id, 320, 240);
            al.updated = Math.max(al.updated, p.created);
            st.put(p.id, p);
            JSONArray tags = o.optJSONArray("tags");
            for (int j = 0; tags != null && j < tags.length(); j++) {
                JSONObject t = tags.getJSONObject(j);
                st.tag(p, t.has("uid") ? t.getLong("uid") : null, t.optString("text", null),
                        t.getDouble("x"), t.getDouble("y"), p.owner, p.created);
            }
        }
        a = s.optJSONArray("videos");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Video v = new Video();
            v.id = o.getLong("id");
            v.owner = o.getLong("owner");
            v.title = o.optString("title", "");
            v.description = o.optString("description", "");
            v.created = v.updated = time(o.getString("created"));
            // Seeded video bytes are a short text naming the id, not a video file, unlike
            // Facebook, whose video source is the uploaded media.
            v.bytes = ("seeded video " + v.id).getBytes(StandardCharsets.UTF_8);
            for (long u : longs(o.optJSONArray("tagged"))) v.tagged.add(u);
            st.put(v.id, v);
        }
        a = s.optJSONArray("posts");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Post p = new Post();
            p.id = o.getLong("id");
            p.from = o.getLong("from");
            for (long t : longs(o.optJSONArray("to"))) p.to.add(t);
            p.message = o.optString("message", null);
            p.type = o.optString("type", "status");
            if (o.has("photo")) p.photo = o.getLong("photo");
            p.created = p.updated = time(o.getString("created"));
            for (long u : longs(o.optJSONArray("likes"))) p.likes.add(u);
            st.put(p.id, p);
            JSONArray cs = o.optJSONArray("comments");
            for (int j = 0; cs != null && j < cs.length(); j++) {
                JSONObject c = cs.getJSONObject(j);
                Comment cm = new Comment();
                cm.id = c.getLong("id");
                cm.post = p.id;
                cm.from = c.getLong("from");
                cm.message = c.getString("message");
                cm.created = time(c.getString("created"));
                p.comments.add(cm);
                p.updated = Math.max(p.updated, cm.created);
                st.put(cm.id, cm);
            }
        }
        return st;
    }

    private <T extends Node> T node(T n, JSONObject o) throws JSONException {
        n.id = o.getLong("id");
        n.name = o.getString("name");
        n.token = o.optString("token", null);
        if (n.token != null) {
            if (!n.token.matches("[A-Za-z0-9]+") || tokens.containsKey(n.token))
                throw new IllegalArgumentException("bad or repeated token " + n.token);
            tokens.put(n.token, n.id);
        }
        // Users with ids above 2147483647 are rejected here, although Facebook user ids are 64-bit
        // and can exceed 32 bits.
        if (n instanceof User && n.id > Integer.MAX_VALUE) throw new IllegalArgumentException("uid over 32 bits: " + n.id);
        put(n.id, n);
        return n;
    }

    private void put(long id, Object o) {
        if (id <= 0 || objects.containsKey(id)) throw new IllegalArgumentException("bad or repeated id " + id);
        objects.put(id, o);
        nextId = Math.max(nextId, id + 1);
    }

    private static List<Long> longs(JSONArray a) throws JSONException {
        List<Long> r = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) r.add(a.getLong(i));
        return r;
    }

    // ---- lookups ----

    <T> T get(long id, Class<T> c) {
        Object o = objects.get(id);
        return c.isInstance(o) ? c.cast(o) : null;
    }

    <T> List<T> all(Class<T> c) {
        List<T> r = new ArrayList<>();
        for (Object o : objects.values()) if (c.isInstance(o)) r.add(c.cast(o));
        return r;
    }

    Long subject(String token) { return token == null ? null : tokens.get(token); }

    String name(long id) { Node n = get(id, Node.class); return n == null ? "" : n.name; }

    static String aid(Album a) { return a.owner + "_" + a.id; }
    static String pid(Photo p) { return p.owner + "_" + p.id; }

    Album albumByAid(String aid) {
        for (Album a : all(Album.class)) if (aid(a).equals(aid)) return a;
        return null;
    }

    Photo photoByPid(String pid) {
        for (Photo p : all(Photo.class)) if (pid(p).equals(pid)) return p;
        return null;
    }

    /** Photos of an album, newest first. */
    List<Photo> photos(long album) {
        List<Photo> r = new ArrayList<>();
        for (Photo p : all(Photo.class)) if (p.album == album) r.add(p);
        r.sort(Comparator.comparingLong((Photo p) -> p.id).reversed());
        return r;
    }

    /** The user, the user's friends and the pages the user admins. */
    Set<Long> circle(long me) {
        Set<Long> r = new LinkedHashSet<>();
        r.add(me);
        User u = get(me, User.class);
        if (u != null) r.addAll(u.friends);
        for (Page p : all(Page.class)) if (p.admins.contains(me)) r.add(p.id);
        return r;
    }

    // ---- writes ----

    static long now() { return Instant.now().getEpochSecond(); }

    Album addAlbum(long owner, String name, String description, String location, String privacy, String type) {
        Album a = new Album();
        a.id = nextId;
        a.owner = owner;
        a.name = name;
        a.description = description == null ? "" : description;
        a.location = location == null ? "" : location;
        a.privacy = privacy == null ? "" : privacy;
        a.type = type;
        a.created = a.updated = now();
        put(a.id, a);
        return a;
    }

    /** The owner's default application album for uploads without an album, made on first use. */
    Album defaultAlbum(long owner) {
        for (Album a : all(Album.class)) if (a.owner == owner && a.type.equals("app")) return a;
        return addAlbum(owner, DEFAULT_ALBUM, "", "", "", "app");
    }

    Photo addPhoto(Album a, String caption, byte[] bytes) {
        Photo p = new Photo();
        p.id = nextId;
        p.album = a.id;
        p.owner = a.owner;
        p.caption = caption == null ? "" : caption;
        p.bytes = bytes;
        p.created = p.updated = a.updated = now();
        put(p.id, p);
        return p;
    }

    /** Adds a tag, or moves the existing tag of the same user or text on that photo. */
    void tag(Photo p, Long uid, String text, double x, double y, long tagger, long time) {
        Tag t = null;
        for (Tag o : p.tags)
            if (uid != null ? uid.equals(o.uid) : o.uid == null && o.text.equals(text)) t = o;
        if (t == null) {
            t = new Tag();
            t.uid = uid;
            t.text = uid != null ? null : text;
            t.tagger = tagger;
            t.created = time;
            p.tags.add(t);
        }
        t.x = Math.max(0, Math.min(100, x));
        t.y = Math.max(0, Math.min(100, y));
        p.updated = time;
    }

    Video addVideo(long owner, String title, String description, String privacy, byte[] bytes) {
        Video v = new Video();
        v.id = nextId;
        v.owner = owner;
        v.title = title == null ? "" : title;
        v.description = description == null ? "" : description;
        v.privacy = privacy == null ? "" : privacy;
        v.bytes = bytes;
        v.created = v.updated = now();
        put(v.id, v);
        return v;
    }

    Comment addComment(Post p, long from, String message) {
        Comment c = new Comment();
        c.id = nextId;
        c.post = p.id;
        c.from = from;
        c.message = message;
        c.created = p.updated = now();
        p.comments.add(c);
        put(c.id, c);
        return c;
    }

    String shorten(String longUrl) {
        for (Map.Entry<String, String> e : shortUrls.entrySet()) if (e.getValue().equals(longUrl)) return e.getKey();
        String hash = Long.toString(46656 + shortUrls.size() * 7919L, 36);   // "1000", "1697", ... stable and unique
        shortUrls.put(hash, longUrl);
        return hash;
    }

    // ---- JSON views ----

    static String iso(long sec) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(sec * 1000));   // e.g. 2012-08-30T07:38:31+0000
    }

    static long time(String iso) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(iso).getTime() / 1000;
        } catch (ParseException e) {
            throw new IllegalArgumentException("time not yyyy-MM-dd'T'HH:mm:ss+0000: " + iso);
        }
    }

    JSONObject ref(long id) throws JSONException {
        return new JSONObject().put("id", String.valueOf(id)).put("name", name(id));
    }

    static JSONObject data(JSONArray a) throws JSONException { return new JSONObject().put("data", a); }

    static String picture(long id) { return GRAPH + id + "/picture"; }
    static String source(long id) { return GRAPH + id + "/source"; }

    static String privacyValue(String raw) {
        try {
            return raw.isEmpty() ? "EVERYONE" : new JSONObject(raw).optString("value", raw);
        } catch (JSONException e) {
            return raw;
        }
    }

    JSONObject graphAlbum(Album a) throws JSONException {
        List<Photo> ps = photos(a.id);
        JSONObject o = new JSONObject().put("id", String.valueOf(a.id)).put("from", ref(a.owner))
                .put("name", a.name).put("description", a.description).put("location", a.location)
                .put("link", "https://www.facebook.com/album.php?fbid=" + a.id)
                .put("privacy", privacyValue(a.privacy)).put("count", ps.size()).put("type", a.type)
                .put("created_time", iso(a.created)).put("updated_time", iso(a.updated));
        if (!ps.isEmpty()) o.put("cover_photo", String.valueOf(ps.get(0).id));
        return o;
    }

    JSONObject graphPhoto(Photo p) throws JSONException {
        JSONObject o = new JSONObject().put("id", String.valueOf(p.id)).put("from", ref(p.owner));
        if (!p.caption.isEmpty()) o.put("name", p.caption);
        o.put("picture", picture(p.id)).put("source", source(p.id))
                .put("link", "https://www.facebook.com/photo.php?fbid=" + p.id)
                .put("created_time", iso(p.created)).put("updated_time", iso(p.updated));
        if (!p.tags.isEmpty()) {
            JSONArray ts = new JSONArray();
            for (Tag t : p.tags)
                ts.put(new JSONObject().put("id", t.uid != null ? String.valueOf(t.uid) : t.text)
                        .put("name", t.uid != null ? name(t.uid) : t.text).put("x", t.x).put("y", t.y)
                        .put("created_time", iso(t.created)));
            o.put("tags", data(ts));
        }
        return o;
    }

    JSONObject graphVideo(Video v) throws JSONException {
        JSONArray tags = new JSONArray();
        for (long u : v.tagged) tags.put(ref(u));
        return new JSONObject().put("id", String.valueOf(v.id)).put("from", ref(v.owner)).put("tags", data(tags))
                .put("name", v.title).put("description", v.description).put("picture", picture(v.id))
                .put("source", source(v.id)).put("created_time", iso(v.created)).put("updated_time", iso(v.updated));
    }

    JSONObject graphComment(Comment c) throws JSONException {
        return new JSONObject().put("id", String.valueOf(c.id)).put("from", ref(c.from))
                .put("message", c.message).put("created_time", iso(c.created));
    }

    JSONArray likes(Post p) throws JSONException {
        JSONArray a = new JSONArray();
        for (long u : p.likes) a.put(ref(u));
        return a;
    }

    JSONObject graphPost(Post p) throws JSONException {
        JSONObject o = new JSONObject().put("id", String.valueOf(p.id)).put("from", ref(p.from));
        if (!p.to.isEmpty()) {
            JSONArray to = new JSONArray();
            for (long t : p.to) to.put(ref(t));
            o.put("to", data(to));
        }
        if (p.message != null) o.put("message", p.message);
        if (p.photo != null) o.put("picture", picture(p.photo)).put("object_id", String.valueOf(p.photo));
        JSONArray cs = new JSONArray();
        for (Comment c : p.comments) cs.put(graphComment(c));
        return o.put("type", p.type).put("created_time", iso(p.created)).put("updated_time", iso(p.updated))
                .put("likes", data(likes(p)).put("count", p.likes.size()))
                .put("comments", data(cs).put("count", p.comments.size()));
    }

    // ---- images ----

    /** A small real PNG, its colour derived from the id. */
    static byte[] png(long id, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((id * 0.137f) % 1f, 0.6f, 0.9f)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.drawLine(0, 0, w - 1, h - 1);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
