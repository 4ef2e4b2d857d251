/*
 * The user's own song library in a private preferences file: every song that was opened is kept
 * with how often and when. WakeService.find asks it before the network, and its loose match is
 * the fallback when the network is down. match needs every spoken word among the song's title and
 * artist words; matchLoose compares skeletons and forgives one letter a word. Both put the most
 * used songs first.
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

/** Songs the user has played, stored as JSON in SharedPreferences. */
public class Library {
    private static final String PREFS = "anghami_voice_library";
    private static final String KEY = "songs";
    private final SharedPreferences prefs;
    private final List<Song> songs = new ArrayList<Song>();

    public Library(Context c) {
        prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray a = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null || o.optString("id").isEmpty()) continue;
                Song s = new Song(o.optString("id"), o.optString("title"), o.optString("artist"),
                        o.optLong("plays"));
                s.count = o.optInt("count"); s.lastUsed = o.optLong("last");
                songs.add(s);
            }
        } catch (Exception ignored) {}
    }

    private void save() {
        try {
            JSONArray a = new JSONArray();
            for (Song s : songs) { JSONObject o = new JSONObject();
                o.put("id", s.id); o.put("title", s.title); o.put("artist", s.artist);
                o.put("plays", s.plays); o.put("count", s.count); o.put("last", s.lastUsed); a.put(o); }
            prefs.edit().putString(KEY, a.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Adds the song, or raises its count; either way it is stamped as used now. */
    public void bump(Song song) {
        if (song == null || song.id == null || song.id.isEmpty()) return;
        Song kept = null;
        for (Song s : songs) if (s.id.equals(song.id)) { kept = s; break; }
        if (kept == null) { kept = new Song(song.id, song.title, song.artist, song.plays); songs.add(kept); }
        kept.count++;
        kept.lastUsed = System.currentTimeMillis();
        save();
    }

    /** Songs whose title and artist words hold every word of the query, most used first. */
    public List<Song> match(String query) {
        return find(query, false);
    }

    /** The same on skeletons, allowing one wrong letter in each word. */
    public List<Song> matchLoose(String query) {
        return find(query, true);
    }

    private List<Song> find(String query, boolean loose) {
        List<Song> out = new ArrayList<Song>();
        List<String> q = Arabic.tokens(query);
        if (q.isEmpty()) return out;
        for (Song s : songs) {
            List<String> words = Arabic.tokens(s.title + " " + s.artist);
            boolean all = true;
            for (String t : q) if (!holds(words, t, loose)) { all = false; break; }
            if (all) out.add(s);
        }
        Collections.sort(out, new Comparator<Song>() {
            public int compare(Song x, Song y) {
                if (x.count != y.count) return y.count - x.count;
                return Long.compare(y.lastUsed, x.lastUsed);
            }
        });
        return out;
    }

    private static boolean holds(List<String> words, String token, boolean loose) {
        if (!loose) return words.contains(token);
        String k = Arabic.skeleton(token);
        for (String w : words) if (Arabic.distance(Arabic.skeleton(w), k) <= 1) return true;
        return false;
    }
}
