/*
 * Learns song preference from what actually gets opened. opened counts a play for the new song
 * and, if a different previous song was left within 60 s, a skip for that one. Rows plus the last
 * opened id and time are saved after each call and reloaded in the constructor, so skip detection
 * spans restarts. Every ranking method uses the same score, plays times 3 minus skips times 2.
 */
package com.evravan.anghamivoice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Remembers real playback (plays and quick skips) to rank songs. */
public class Taste {
    private static final String PREFS = "anghami_voice_taste";
    private static final String KEY = "songs";
    private static final long SKIP_MS = 60000;
    private final SharedPreferences prefs;
    /**
     * A linear list searched by id; row() appends ids it does not find, so each id appears once.
     */
    private final List<Row> rows = new ArrayList<Row>();
    private String lastId = "";
    /**
     * Wall-clock ms when lastId was opened, or 0 before any song.
     */
    private long lastAt = 0;

    public static class Row { String id = "", title = "", artist = ""; int plays = 0, skips = 0; long last = 0; }

    public Taste(Context c) {
        prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        load();
        lastId = prefs.getString("last_id", "");
        lastAt = prefs.getLong("last_at", 0);
    }

    private void load() {
        try {
            JSONArray a = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                // Entries without an id are dropped, since the id is the only lookup key.
                if (o == null || o.optString("id").isEmpty()) continue;
                Row r = new Row(); r.id = o.optString("id"); r.title = o.optString("title");
                r.artist = o.optString("artist"); r.plays = o.optInt("plays");
                r.skips = o.optInt("skips"); r.last = o.optLong("last"); rows.add(r);
            }
        } catch (Exception ignored) {}
    }

    private void save() {
        try {
            JSONArray a = new JSONArray();
            for (Row r : rows) { JSONObject o = new JSONObject();
                o.put("id", r.id); o.put("title", r.title); o.put("artist", r.artist);
                o.put("plays", r.plays); o.put("skips", r.skips); o.put("last", r.last); a.put(o); }
            prefs.edit().putString(KEY, a.toString()).putString("last_id", lastId)
                .putLong("last_at", lastAt).apply();
        } catch (Exception ignored) {}
    }

    private Row row(String id) {
        for (Row r : rows) if (r.id.equals(id)) return r;
        Row r = new Row(); r.id = id; rows.add(r); return r;
    }

    /** every opened song is a real signal; switching too soon is a skip */
    public void opened(Song s) {
        if (s == null || s.id == null || s.id.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Example: song A opened at 0 s and song B at 30 s gives A a skip; reopening A itself, or
        // switching after 60 s, does not.
        if (!lastId.isEmpty() && !lastId.equals(s.id) && lastAt > 0 && now - lastAt < SKIP_MS)
            row(lastId).skips++;
        Row r = row(s.id); r.plays++; r.last = now;
        // Stored names are overwritten only with non-empty values, so a bare reopen keeps the
        // earlier title and artist.
        if (s.title.length() > 0) r.title = s.title;
        if (s.artist.length() > 0) r.artist = s.artist;
        lastId = s.id; lastAt = now; save();
    }

    public int score(String id) {
        // Example: 4 plays and 3 skips score 12 - 6 = 6; unknown ids score 0.
        for (Row r : rows) if (r.id.equals(id)) return r.plays * 3 - r.skips * 2;
        return 0;
    }

    /** Keeps ordinary results stable; proven real plays move to the top. */
    public List<Song> rank(List<Song> input) {
        // A null or single-element list comes back as the same object, not a copy.
        if (input == null || input.size() < 2) return input;
        final List<Song> base = new ArrayList<Song>(input);
        Collections.sort(base, new Comparator<Song>() {
            public int compare(Song x, Song y) {
                int sx = score(x.id), sy = score(y.id);
                // Higher score comes first; equal scores keep their input order, so unplayed
                // results stay as given.
                if (sx != sy) return sy - sx;
                return input.indexOf(x) - input.indexOf(y);
            }
        });
        return base;
    }

    public Song best() {
        Row b = null; int top = 0;
        for (Row r : rows) {
            int s = r.plays * 3 - r.skips * 2;
            // Because the score must be strictly above 0, null is returned when no song has a
            // positive score.
            if (s > top) { top = s; b = r; }
        }
        if (b == null) return null;
        Song s = new Song(b.id, b.title, b.artist, 0);
        s.count = b.plays; s.lastUsed = b.last; return s;
    }

    /** Played songs with a title or artist, best score first, up to limit. */
    public List<Song> top(int limit) {
        List<Row> sorted = new ArrayList<Row>(rows);
        Collections.sort(sorted, new Comparator<Row>() {
            public int compare(Row x, Row y) {
                int sx = x.plays * 3 - x.skips * 2;
                int sy = y.plays * 3 - y.skips * 2;
                if (sx != sy) return sy - sx;
                // With equal scores, the more recently opened song comes first.
                return Long.compare(y.last, x.last);
            }
        });
        List<Song> out = new ArrayList<Song>();
        for (Row r : sorted) {
            // Rows that were only skipped, or never got a title or artist, are left out.
            if (r.plays <= 0 || (r.title.isEmpty() && r.artist.isEmpty())) continue;
            out.add(new Song(r.id, r.title, r.artist, 0));
            if (out.size() >= limit) break;
        }
        return out;
    }

    public int playedCount() {
        int n = 0; for (Row r : rows) if (r.plays > 0) n++; return n;
    }
}
