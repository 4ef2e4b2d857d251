/*
 * Keeps a local log of trip destinations and fuel entries in a private preferences file. The
 * constructor loads both JSON lists, each add appends a timestamped entry and calls save, which
 * rewrites both lists together. The counters and lastTrip read only the in-memory lists.
 */
package com.evravan.anghamivoice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** local driving history: trips + fuel, in preferences */
public class Trips {
    private static final String PREFS = "anghami_voice_trips";
    private static final String KEY = "trips";
    private static final String KEY_FUEL = "fuel";
    private final SharedPreferences prefs;
    private final List<Trip> trips = new ArrayList<Trip>();
    private final List<Fuel> fuel = new ArrayList<Fuel>();

    public static class Trip { public String to = ""; public long at = 0; }
    public static class Fuel { public int amount = 0; public long at = 0; }

    public Trips(Context c) {
        prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Each list is parsed in its own try, so a corrupt trips value still lets fuel load, and
        // the other way round.
        try {
            JSONArray a = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                Trip t = new Trip(); t.to = o.optString("to"); t.at = o.optLong("at");
                trips.add(t);
            }
        } catch (Exception ignored) {}
        try {
            JSONArray f = new JSONArray(prefs.getString(KEY_FUEL, "[]"));
            for (int i = 0; i < f.length(); i++) {
                JSONObject o = f.optJSONObject(i);
                if (o == null) continue;
                Fuel fu = new Fuel(); fu.amount = o.optInt("amount"); fu.at = o.optLong("at");
                fuel.add(fu);
            }
        } catch (Exception ignored) {}
    }
    /**
     * Rewrites both keys on every change, so after apply the stored lists match memory.
     */
    private void save() {
        try {
            JSONArray a = new JSONArray();
            for (Trip t : trips) {
                JSONObject o = new JSONObject();
                o.put("to", t.to); o.put("at", t.at); a.put(o);
            }
            JSONArray f = new JSONArray();
            for (Fuel fu : fuel) {
                JSONObject o = new JSONObject();
                o.put("amount", fu.amount); o.put("at", fu.at); f.put(o);
            }
            prefs.edit().putString(KEY, a.toString()).putString(KEY_FUEL, f.toString()).apply();
        } catch (Exception ignored) {}
    }
    public void addTrip(String to) {
        // A null destination is stored as an empty string; the timestamp is wall-clock ms.
        Trip t = new Trip(); t.to = (to != null) ? to : ""; t.at = System.currentTimeMillis();
        trips.add(t);
        while (trips.size() > 500) trips.remove(0);   // keep the cache bounded
        save();
    }
    public void addFuel(int amount) {
        // Zero or negative amounts are rejected, so fuelTotal sums only positive values.
        if (amount <= 0) return;
        Fuel f = new Fuel(); f.amount = amount; f.at = System.currentTimeMillis();
        fuel.add(f);
        save();
    }
    public int fuelTotal() {
        int sum = 0; for (Fuel f : fuel) sum += f.amount; return sum;
    }
    public int fuelCount() { return fuel.size(); }
    public int tripCount() { return trips.size(); }
    public String lastTrip() {
        // Returns an empty string when no trip is logged; otherwise the most recently added trip,
        // since appends go to the end.
        if (trips.isEmpty()) return "";
        return trips.get(trips.size() - 1).to;
    }
}
