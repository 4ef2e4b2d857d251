/*
 * Lists the phone's launchable apps, picks the one a spoken phrase names, and launches an app by
 * package. match normalises the phrase with Arabic.norm, reads labels fresh from installed on
 * every call, scores each app against the phrase and keeps the highest scorer, returning null
 * below 20. A table maps Arabic spellings of well-known app names to the lowercase start of their
 * Latin label, so an Arabic word can hit an English label. open takes a package name, such as the
 * pkg field of a match result.
 */
package com.evravan.anghamivoice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Finds installed apps by the name the user said, measured against the labels read from
 * the phone itself. No package name is chosen in advance.
 */
public class Apps {

    /**
     * One launcher entry: the label shown on this device and its package, both starting as empty
     * strings.
     */
    public static class App {
        public String label = "";   // as THIS phone names it
        public String pkg = "";
    }

    // Arabic spellings of app names, mapped to the start of their Latin label.
    private static final String[][] ARABIC_NAMES = {
        {"واتساب", "whatsapp"}, {"واتس", "whatsapp"}, {"وتساب", "whatsapp"},
        {"فيسبوك", "facebook"}, {"فيس", "facebook"},
        {"تليجرام", "telegram"}, {"تلجرام", "telegram"},
        {"انستجرام", "instagram"}, {"انستقرام", "instagram"},
        {"يوتيوب", "youtube"},
        {"كروم", "chrome"}, {"جوجل كروم", "chrome"},
        {"خرايط", "maps"}, {"خريطه", "maps"},
        {"انغامي", "anghami"},
        {"كاميرا", "camera"}, {"كاميره", "camera"},
        {"جيميل", "gmail"}, {"ايميل", "gmail"},
        {"تليفون", "phone"}, {"رسايل", "messages"},
        {"الساعه", "clock"}, {"منبه", "clock"},
        {"حاسبه", "calculator"},
        {"سبوتيفاي", "spotify"},
        {"تيك توك", "tiktok"}, {"تيكتوك", "tiktok"},
    };

    /** The launchable apps on this phone, one entry per package. */
    public static List<App> installed(Context ctx) {
        ArrayList<App> out = new ArrayList<App>();
        try {
            PackageManager pm = ctx.getPackageManager();
            Intent launcher = new Intent(Intent.ACTION_MAIN, null);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            // MAIN plus LAUNCHER lists only apps with a home-screen icon; an app with several
            // launcher activities appears several times here, which the duplicate check below
            // collapses.
            List<ResolveInfo> found = pm.queryIntentActivities(launcher, 0);
            for (ResolveInfo ri : found) {
                if (ri == null || ri.activityInfo == null) continue;
                String pkg = ri.activityInfo.packageName;
                String label;
                // If loading the label fails, the activity's class name stands in for it.
                try { label = ri.loadLabel(pm).toString(); } catch (Exception e) { label = ri.activityInfo.name; }
                if (label == null || label.trim().isEmpty()) continue;
                boolean dup = false;
                // Keeps the first label seen for each package; the scan over out makes the cost
                // grow with the square of the app count.
                for (App a : out) if (a.pkg.equals(pkg)) { dup = true; break; }
                if (dup) continue;
                App a = new App();
                a.label = label.trim();
                a.pkg = pkg;
                out.add(a);
            }
        } catch (Exception ignored) {}
        // Any failure in the query returns whatever was collected so far, possibly an empty list,
        // never null.
        return out;
    }

    /**
     * Find the app the user named. Every score comes from what they said measured against
     * the labels on this phone. Returns null when nothing scores at least 20.
     */
    public static App match(Context ctx, String spoken) {
        String query = Arabic.norm(spoken);
        if (query.isEmpty()) return null;
        // words are the phrase's tokens, used for the in-order run test below.
        List<String> words = Arabic.tokens(spoken);
        if (words.isEmpty()) return null;

        // Non-null only when the whole phrase, after dropping a leading article, equals one table
        // spelling; e.g. "واتساب" gives "whatsapp".
        String translated = latinFor(stripAl(query));   // an Arabic NAME, translated to a Latin LABEL
        List<App> apps = installed(ctx);

        App best = null;
        int bestScore = 0;
        for (App a : apps) {
            // Never match this app itself.
            if (a.pkg.equals(ctx.getPackageName())) continue;
            String label = Arabic.norm(a.label);
            if (label.isEmpty()) continue;
            // Lowercased with spaces removed, so a label "WhatsApp Business" becomes
            // whatsappbusiness and still starts with whatsapp.
            String latin = a.label.toLowerCase().replace(" ", "");

            int score = 0;
            // This branch is tested first, so an app hit through translation scores 90 and never
            // reaches the exact-label test that would give 100.
            if (translated != null && latin.startsWith(translated)) {
                score = 90;                                          // they SAID its name in Arabic
            } else if (label.equals(query) || stripAl(label).equals(stripAl(query))) {
                score = 100;                                         // the label itself, word for word
            } else {
                // The label's words appear, in order, inside what was said.
                List<String> lw = Arabic.tokens(a.label);
                // Label tokens must appear contiguously and in order among the spoken tokens;
                // label "Google Maps" against "open google maps now" scores 40 + 2*5 = 50, so a
                // longer fitting label beats a shorter one.
                if (!lw.isEmpty() && lw.size() <= words.size() && indexOfRun(words, lw) >= 0) {
                    score = 40 + lw.size() * 5;
                }
                // One spoken word of at least 3 letters that the label starts with: weakest match.
                else if (words.size() == 1 && label.startsWith(query) && query.length() >= 3) {
                    score = 20;
                }
            }
            // Strict greater-than keeps the first app seen on a tie, following the launcher query
            // order.
            if (score > bestScore) { bestScore = score; best = a; }
        }
        return bestScore >= 20 ? best : null;
    }

    /**
     * Each table spelling is normalised on every call before comparing, so the table may hold
     * forms such as a ة ending.
     */
    private static String latinFor(String arabicNormalized) {
        for (String[] kv : ARABIC_NAMES) {
            if (Arabic.norm(kv[0]).equals(arabicNormalized)) return kv[1];
        }
        return null;
    }

    /**
     * A three-character string starting with the article is returned whole, while a four-character
     * one keeps its last two characters.
     */
    private static String stripAl(String s) {
        // Drops a leading definite article "ال" when more than one letter remains.
        return (s.startsWith("ال") && s.length() > 3) ? s.substring(2) : s;
    }

    /**
     * Returns the first start index where needle occurs as a contiguous run in hay, or -1; an
     * empty needle would match at 0, which match avoids by requiring a non-empty lw.
     */
    private static int indexOfRun(List<String> hay, List<String> needle) {
        for (int i = 0; i + needle.size() <= hay.size(); i++) {
            boolean ok = true;
            for (int j = 0; j < needle.size(); j++) {
                if (!hay.get(i + j).equals(needle.get(j))) { ok = false; break; }
            }
            if (ok) return i;
        }
        return -1;
    }

    /** Launch an app by package name with {@code FLAG_ACTIVITY_NEW_TASK}. */
    public static boolean open(Context ctx, String pkg) {
        try {
            // Null here, for a package not installed or without a launcher entry, is reported as
            // false.
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
            if (launch == null) return false;
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(launch);
            // Reached only after startActivity returned without throwing.
            BackToApp.after(ctx);
            return true;
        } catch (Exception e) {
            // Matched but not openable — let the caller say so, without lying about success.
            return false;
        }
    }
}
