// Replacement for Facebook's Graph/REST APIs, bit.ly and the sign-in page, for tests.
// This file: a tiny FQL evaluator for the query shapes the app sends (see facebook-api.md section 4):
//   SELECT col, ... FROM table WHERE col=me() | col=<integer> | col IN (SELECT col FROM table WHERE col=me())
package com.zalsara.stubs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Fql {
    static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        Failure(int code, String msg) { super(msg); this.code = code; }
    }

    /**
     * Only one WHERE condition is accepted, unlike real FQL: a query with AND, OR, ORDER BY or
     * LIMIT after that condition fails to match and gets error 601.
     */
    private static final Pattern QUERY = Pattern.compile(
            "\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)\\s+WHERE\\s+(\\w+)\\s*(?:=\\s*(\\S+)|IN\\s*\\((.*)\\))\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Runs one query for the user or page {@code me}; the answer is a JSON array of rows. */
    static JSONArray query(State s, long me, String q) throws Failure, JSONException {
        JSONArray out = new JSONArray();
        for (Map<String, Object> row : select(s, me, q)) {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, Object> e : row.entrySet()) o.put(e.getKey(), e.getValue());
            out.put(o);
        }
        return out;
    }

    private static List<Map<String, Object>> select(State s, long me, String q) throws Failure {
        Matcher m = QUERY.matcher(q == null ? "" : q);
        if (!m.matches()) throw new Failure(601, "Parser error: unexpected query: " + q);
        String table = m.group(2).toLowerCase(Locale.ROOT), where = m.group(3).toLowerCase(Locale.ROOT);
        List<Map<String, Object>> rows = rows(s, table);
        Set<String> wanted = new HashSet<>();
        if (m.group(4) != null) {
            String v = m.group(4);
            // The value is compared as raw text with the column's String.valueOf. A quoted literal
            // such as '5' keeps its quotes and matches no row, whereas real FQL accepts quoted
            // strings.
            wanted.add(v.equalsIgnoreCase("me()") ? String.valueOf(me) : v);   // a literal like "null" matches nothing
        } else {
            for (Map<String, Object> r : select(s, me, m.group(5))) {
                if (r.size() != 1) throw new Failure(601, "Parser error: a subquery selects one column");
                wanted.add(String.valueOf(r.values().iterator().next()));
            }
        }
        List<String> cols = new ArrayList<>();
        for (String c : m.group(1).split(",")) cols.add(c.trim().toLowerCase(Locale.ROOT));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            // The column check runs row by row. An unknown WHERE or SELECT column on a table with
            // no rows gives an empty array, where real FQL reports the unknown column whatever the
            // data.
            if (!r.containsKey(where)) throw new Failure(602, where + " is not a member of the " + table + " table.");
            if (!wanted.contains(String.valueOf(r.get(where)))) continue;
            Map<String, Object> o = new LinkedHashMap<>();
            for (String c : cols) {
                if (!r.containsKey(c)) throw new Failure(602, c + " is not a member of the " + table + " table.");
                o.put(c, r.get(c));
            }
            out.add(o);
        }
        return out;
    }

    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    private static List<Map<String, Object>> rows(State s, String table) throws Failure {
        List<Map<String, Object>> r = new ArrayList<>();
        switch (table) {
            case "user":
                for (State.User u : s.all(State.User.class)) r.add(row("uid", u.id, "name", u.name, "verified", u.verified));
                break;
            case "friend":
                for (State.User u : s.all(State.User.class))
                    for (long f : u.friends) r.add(row("uid1", u.id, "uid2", f));
                break;
            case "page":
                for (State.Page p : s.all(State.Page.class))
                    r.add(row("page_id", p.id, "name", p.name, "type", p.type, "fan_count", p.fanCount));
                break;
            case "page_admin":
                for (State.Page p : s.all(State.Page.class))
                    for (long u : p.admins) r.add(row("uid", u, "page_id", p.id, "type", p.type));
                break;
            case "album":
                for (State.Album a : s.all(State.Album.class))
                    r.add(row("aid", State.aid(a), "object_id", a.id, "name", a.name, "description", a.description,
                            "location", a.location, "link", "https://www.facebook.com/album.php?fbid=" + a.id,
                            "size", s.photos(a.id).size(), "created", a.created, "modified_major", a.updated,
                            "owner", a.owner));
                break;
            case "photo":
                for (State.Photo p : s.all(State.Photo.class))
                    r.add(row("pid", State.pid(p), "object_id", p.id, "aid", State.aid(s.get(p.album, State.Album.class)),
                            "owner", p.owner, "caption", p.caption, "created", p.created,
                            "src", State.picture(p.id), "src_big", State.source(p.id)));
                break;
            case "video":
                for (State.Video v : s.all(State.Video.class))
                    r.add(row("vid", v.id, "owner", v.owner, "title", v.title, "description", v.description,
                            "thumbnail_link", State.picture(v.id), "src", State.source(v.id),
                            "src_hq", State.source(v.id), "created_time", v.created, "updated_time", v.updated,
                            "privacy", v.privacy));
                break;
            default:
                throw new Failure(601, "Parser error: unknown table " + table);
        }
        return r;
    }
}
