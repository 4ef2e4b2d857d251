/*
 * Persists listening-session metrics in a private SharedPreferences file and turns them into a
 * summary line or CSV. sessionStarted stamps the start time and battery level, callers feed decode
 * and mic-quiet durations into in-memory counters, and sessionStopped folds everything into
 * last-session keys, a running total and a JSON history capped at 30 rows. Wake counts are stored
 * separately and never reset here, so each history row records the running total at stop time.
 * summary and historyCsv only read what those calls wrote.
 */
package com.evravan.anghamivoice;

import android.content.Context;
import android.content.SharedPreferences;

/** Durable tracking and optimization metrics for long hands-free sessions. */
public class Stats {
    private static final String PREFS = "anghami_voice_stats";
    private final SharedPreferences prefs;
    /**
     * Held in memory only and reset by sessionStarted; if the process dies before sessionStopped
     * these counters are lost while start_at survives.
     */
    private long decodeMs = 0;
    private long quietMs = 0;

    public Stats(Context c) { prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /**
     * Also bumps the lifetime session counter; calling it twice without a stop restarts the clock
     * and overwrites start_level.
     */
    public void sessionStarted(int startBattery) {
        decodeMs = 0; quietMs = 0;
        prefs.edit()
            .putLong("start_at", System.currentTimeMillis())
            .putInt("start_level", startBattery)
            .putInt("sessions", prefs.getInt("sessions", 0) + 1)
            .apply();
    }

    public void sessionStopped(int endBattery) {
        long start = prefs.getLong("start_at", 0);
        // A start_at of 0 means no session is running, so a repeated stop is ignored; it is
        // cleared again below.
        if (start == 0) return;
        long elapsed = System.currentTimeMillis() - start;
        // Falls back to endBattery when no start level was stored, which gives a zero drop.
        int startBattery = prefs.getInt("start_level", endBattery);
        prefs.edit()
            .putLong("last_ms", elapsed)
            .putLong("total_ms", prefs.getLong("total_ms", 0) + elapsed)
            .putInt("last_level_start", startBattery)
            .putInt("last_level_end", endBattery)
            .putLong("last_decode_ms", decodeMs)
            .putLong("last_quiet_ms", quietMs)
            .putString("history", addHistory(elapsed, startBattery, endBattery))
            .putLong("start_at", 0)
            .apply();
    }

    /**
     * Non-positive durations are ignored, so the counters never shrink.
     */
    public void addDecodeMs(long ms) { if (ms > 0) decodeMs += ms; }
    public void quietEnded(long ms) { if (ms > 0) quietMs += ms; }

    /** Appends this session to the local history, keeping the newest 30. */
    private String addHistory(long durationMs, int startBattery, int endBattery) {
        try {
            org.json.JSONArray rows =
                new org.json.JSONArray(prefs.getString("history", "[]"));
            org.json.JSONObject row = new org.json.JSONObject();
            row.put("at", System.currentTimeMillis());
            row.put("ms", durationMs);
            row.put("start", startBattery);
            row.put("end", endBattery);
            // Cumulative wake count across all sessions, not only this one.
            row.put("wakes", wakes());
            row.put("decode", decodeMs);
            row.put("quiet", quietMs);
            rows.put(row);
            while (rows.length() > 30) rows.remove(0);
            return rows.toString();
        } catch (Exception ignored) { return "[]"; }
    }

    /** The stored local sessions (up to 30) as spreadsheet-friendly CSV text. */
    public String historyCsv(String version) {
        // Starts with a byte-order mark so spreadsheet programs detect UTF-8 and show the Arabic
        // headers correctly.
        StringBuilder sb = new StringBuilder("\uFEFF");
        sb.append("النسخة,البداية,المدة_دقيقة,بطارية_قبل,بطارية_بعد,النزول,تنبيهات,")
            .append("ثواني_تحليل,ثواني_مايك_مقفول\n");
        try {
            org.json.JSONArray rows =
                new org.json.JSONArray(prefs.getString("history", "[]"));
            java.text.SimpleDateFormat fmt =
                new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US);
            for (int i = 0; i < rows.length(); i++) {
                org.json.JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                // -1 marks a missing battery level; the drop column stays empty unless both levels
                // are known, for example 80 and 72 gives 8.
                int start = row.optInt("start", -1);
                int end = row.optInt("end", -1);
                // Duration rounds to whole minutes, so 90000 ms gives 2; decode and quiet times
                // round to whole seconds.
                sb.append(version).append(',')
                    .append(fmt.format(new java.util.Date(row.optLong("at"))))
                    .append(',')
                    .append(Math.round(row.optLong("ms") / 60000.0))
                    .append(',')
                    .append(start)
                    .append(',')
                    .append(end)
                    .append(',')
                    .append(start >= 0 && end >= 0 ? start - end : "")
                    .append(',')
                    .append(row.optInt("wakes"))
                    .append(',')
                    .append(Math.round(row.optLong("decode") / 1000.0))
                    .append(',')
                    .append(Math.round(row.optLong("quiet") / 1000.0))
                    .append('\n');
            }
        } catch (Exception ignored) {}
        return sb.toString();
    }

    public void wakeFired() {
        prefs.edit()
            .putInt("wakes", prefs.getInt("wakes", 0) + 1)
            .putLong("last_wake_at", System.currentTimeMillis())
            .apply();
    }
    public int wakes() { return prefs.getInt("wakes", 0); }
    public long totalMs() {
        long t = prefs.getLong("total_ms", 0);
        long s = prefs.getLong("start_at", 0);
        // Adds the elapsed time of a session that is still running.
        return s > 0 ? t + (System.currentTimeMillis() - s) : t;
    }

    /** duration · wakes · decode / mic-off seconds · battery drop of the last session */
    public String summary() {
        long ms = totalMs();
        long last = prefs.getLong("last_ms", 0);
        if (last > 0) ms = last;              // show the most recent session
        if (ms <= 0) return "";
        int s0 = prefs.getInt("last_level_start", -1);
        int s1 = prefs.getInt("last_level_end", -1);
        StringBuilder b = new StringBuilder();
        b.append(formatDuration(ms)).append(" استماع · ").append(wakes()).append(" تنبيه");
        long decode = prefs.getLong("last_decode_ms", 0);
        long quiet = prefs.getLong("last_quiet_ms", 0);
        if (decode > 0) b.append(" · تحليل ").append(decode / 1000).append(" ثانية");
        if (quiet > 0) b.append(" · المايك مقفول ").append(quiet / 1000).append(" ثانية");
        // The battery drop is shown only when both levels are known and the level fell; for
        // example, 80 to 70 over 2 hours prints 10% and 5.0% per hour.
        if (s0 >= 0 && s1 >= 0 && s0 > s1) {
            int used = s0 - s1;
            double hours = ms / 3600000.0;
            double perHour = hours > 0 ? used / hours : 0;
            b.append(" · البطارية نزلت ").append(used).append("%")
             .append(String.format(" (%.1f%% في الساعة)", perHour));
        }
        return b.toString();
    }

    /** current battery percentage, -1 if unknown */
    public static int batteryLevel(Context c) {
        try {
            // Passing a null receiver just reads the sticky battery broadcast without registering
            // anything.
            android.content.Intent i = c.registerReceiver(null,
                new android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
            if (i == null) return -1;
            int lvl = i.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
            int scale = i.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, 100);
            if (lvl < 0 || scale <= 0) return -1;
            // Scales to a percentage, so level 45 on a scale of 50 gives 90.
            return Math.round(lvl * 100f / scale);
        } catch (Exception e) { return -1; }
    }

    public static String formatDuration(long ms) {
        long mins = ms / 60000;
        // Example: 125 minutes gives 2 hours and 5 minutes, while exactly 120 drops the minutes
        // part.
        if (mins < 60) return mins + " دقيقة";
        long h = mins / 60, m = mins % 60;
        return h + " ساعة" + (m > 0 ? " و" + m + " دقيقة" : "");
    }
}
