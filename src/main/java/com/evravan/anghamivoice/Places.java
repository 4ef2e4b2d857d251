/*
 * Keeps two in-memory lists, saved places and spoken aliases for contacts. Both are loaded once
 * from SharedPreferences JSON in the constructor and rewritten together by save() after each
 * change. Custom phrase-to-command pairs are not cached: each call reads and, when saving,
 * rewrites their JSON directly. Every lookup compares text after Arabic.norm, first trying an
 * exact match and then the stored name as a whole word inside the heard text, so the first stored
 * entry that matches wins.
 */
package com.evravan.anghamivoice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Saved places, contact aliases and custom commands, stored as JSON in SharedPreferences. */
public class Places {
    /**
     * Plain data holders; coordinates default to 0 and strings to empty.
     */
    public static class Place { public String name = "", address = ""; public double lat = 0, lon = 0; }
    public static class Alias { public String alias = "", name = "", phone = ""; }

    private static final String PREFS = "anghami_voice_places";
    private static final String KEY = "places";
    private static final String KEY_ALIAS = "aliases";
    private static final String KEY_CUSTOM = "custom";
    /**
     * Mirrors the JSON in prefs; it changes only through the methods below, and each change ends
     * with save().
     */
    private final java.util.List<Place> places = new java.util.ArrayList<>();
    private final java.util.List<Alias> aliases = new java.util.ArrayList<>();
    private final SharedPreferences prefs;

    public Places(Context ctx) {
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Each list is parsed in its own try, so corrupt place JSON does not stop aliases loading;
        // entries without a name or alias are skipped, and a parse error keeps whatever was read
        // before it.
        try {
            JSONArray arr = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null || o.optString("name").isEmpty()) continue;
                Place p = new Place();
                p.name = o.optString("name");
                p.lat = o.optDouble("lat", 0);
                p.lon = o.optDouble("lon", 0);
                p.address = o.optString("address");
                places.add(p);
            }
        } catch (Exception ignored) {}
        try {
            JSONArray arr = new JSONArray(prefs.getString(KEY_ALIAS, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null || o.optString("alias").isEmpty()) continue;
                Alias a = new Alias();
                a.alias = o.optString("alias");
                a.name = o.optString("name");
                a.phone = o.optString("phone");
                aliases.add(a);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Both lists go through one editor with apply(), which commits in the background; a JSON error
     * skips the whole write.
     */
    private void save() {
        try {
            JSONArray arr = new JSONArray();
            for (Place p : places) {
                JSONObject o = new JSONObject();
                o.put("name", p.name); o.put("lat", p.lat); o.put("lon", p.lon); o.put("address", p.address);
                arr.put(o);
            }
            JSONArray al = new JSONArray();
            for (Alias a : aliases) {
                JSONObject o = new JSONObject();
                o.put("alias", a.alias); o.put("name", a.name); o.put("phone", a.phone);
                al.put(o);
            }
            prefs.edit().putString(KEY, arr.toString()).putString(KEY_ALIAS, al.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Adds a place, or updates the one with the same normalized name. */
    public void savePlace(String name, double lat, double lon, String address) {
        // Matching is on the normalized name, so the same place spelled differently still updates
        // one entry; an empty normalized name does nothing.
        String n = Arabic.norm(name);
        if (n.isEmpty()) return;
        for (Place p : places) if (Arabic.norm(p.name).equals(n)) {
            // The existing entry keeps its original spelling; only coordinates and address change,
            // with a null address stored as empty.
            p.lat = lat; p.lon = lon; p.address = address == null ? "" : address; save(); return;
        }
        Place p = new Place();
        p.name = name.trim(); p.lat = lat; p.lon = lon; p.address = address == null ? "" : address;
        places.add(p); save();
    }

    public Place find(String name) {
        String n = Arabic.norm(name);
        if (n.isEmpty()) return null;
        for (Place p : places) {
            String pn = Arabic.norm(p.name);
            // First pass: exact normalized match, or one side equal to the other with the prefix
            // ال added, so a stored X matches a heard ال+X and the reverse.
            if (pn.equals(n) || n.equals("ال" + pn) || pn.equals("ال" + n)) return p;
        }
        for (Place p : places) {
            String pn = Arabic.norm(p.name);
            // Second pass, reached only if the first found nothing: the stored name as a whole
            // word at the start, end or middle of the heard text.
            if (n.startsWith(pn + " ") || n.endsWith(" " + pn) || n.contains(" " + pn + " ")) return p;
        }
        return null;
    }

    public boolean deletePlace(String name) {
        Place p = find(name);
        if (p == null) return false;
        // Deletion uses the same two-pass find, so a longer phrase containing a place name removes
        // that place.
        places.remove(p); save(); return true;
    }

    /**
     * A new list is returned, but it holds the live Place objects, so editing their fields changes
     * the stored data without calling save().
     */
    public java.util.List<Place> allPlaces() { return new java.util.ArrayList<>(places); }

    // ---- spoken alias -> contact bindings ----

    public Alias findAlias(String voiceName) {
        String n = Arabic.norm(voiceName);
        if (n.isEmpty()) return null;
        for (Alias a : aliases) if (Arabic.norm(a.alias).equals(n)) return a;
        for (Alias a : aliases) {
            String an = Arabic.norm(a.alias);
            // Unlike find, the partial pass has no ends-with case and no ال variants.
            if (n.startsWith(an + " ") || n.contains(" " + an + " ")) return a;
        }
        return null;
    }

    public void bindAlias(String voiceName, String contactName, String phone) {
        String a = voiceName == null ? "" : voiceName.trim();
        // A non-empty phone is required; contactName is not checked.
        if (a.isEmpty() || phone == null || phone.isEmpty()) return;
        // An existing alias with the same normalized text is rebound in place, keeping its
        // original spelling.
        for (Alias al : aliases) if (Arabic.norm(al.alias).equals(Arabic.norm(a))) {
            al.name = contactName; al.phone = phone; save(); return;
        }
        Alias al = new Alias();
        al.alias = a; al.name = contactName; al.phone = phone;
        aliases.add(al); save();
    }

    // ---- custom learned commands ----

    public void saveCustom(String phrase, String command) {
        if (phrase == null || phrase.trim().isEmpty() || command == null || command.trim().isEmpty()) return;
        try {
            // Read fresh from prefs on each call rather than from a cached list.
            JSONArray arr = new JSONArray(prefs.getString(KEY_CUSTOM, "[]"));
            JSONArray out = new JSONArray();
            boolean replaced = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                // Every entry whose normalized phrase matches is updated, and entries are copied
                // in order, so existing order is kept and a new phrase is appended at the end.
                if (Arabic.norm(o.optString("phrase")).equals(Arabic.norm(phrase))) {
                    o.put("command", command.trim()); replaced = true;
                }
                out.put(o);
            }
            if (!replaced) {
                JSONObject o = new JSONObject();
                o.put("phrase", phrase.trim()); o.put("command", command.trim());
                out.put(o);
            }
            prefs.edit().putString(KEY_CUSTOM, out.toString()).apply();
        } catch (Exception ignored) {}
    }

    public String findCustom(String heard) {
        String n = Arabic.norm(heard);
        if (n.isEmpty()) return "";
        try {
            JSONArray arr = new JSONArray(prefs.getString(KEY_CUSTOM, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String pn = Arabic.norm(o.optString("phrase"));
                if (pn.isEmpty()) continue;
                // Same rule as findAlias: exact, at the start, or as a middle word; an empty
                // string means no match or a read error.
                if (pn.equals(n) || n.startsWith(pn + " ") || n.contains(" " + pn + " "))
                    return o.optString("command");
            }
        } catch (Exception ignored) {}
        return "";
    }

    public int customCount() {
        // Counts every stored array element, including any that lookups skip because they are not
        // objects.
        try { return new JSONArray(prefs.getString(KEY_CUSTOM, "[]")).length(); }
        catch (Exception e) { return 0; }
    }

    /**
     * A new list holding the live Alias objects.
     */
    public java.util.List<Alias> allAliases() { return new java.util.ArrayList<>(aliases); }
}
