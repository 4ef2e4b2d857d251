/*
 * Text helpers for matching spoken Arabic: norm folds spelling variants and strips marks, skeleton
 * removes weak letters for looser comparison, distance counts edits, and tokens splits a
 * normalised phrase into words. wakeWord and anghamiWord recognise fixed trigger words on top of
 * these. A static set holds user-taught pairs shared by every caller, loaded from and written back
 * to a comma-separated string by loadPairs and pairsCsv.
 */
package com.evravan.anghamivoice;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class Arabic {

    // Letters dropped by skeleton(): alef and hamza forms, alef maqsura, ya, waw, ha, ta marbuta, hamza.
    private static final String SKIP = "اأإآىيوهةء";

    /** Normalise for matching: strip tashkeel/tatweel, unify alef & ya & ta-marbuta. */
    static String norm(String s) {
        if (s == null) return "";
        // Lowercasing lets Latin labels compare case-insensitively; Arabic letters are unaffected.
        s = s.toLowerCase();
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // tashkeel + tatweel + superscript alef + invisibles
            if ((c >= 0x0610 && c <= 0x061A) || (c >= 0x064B && c <= 0x065F) || c == 0x0670
                    || c == 0x0640 || (c >= 0x06D6 && c <= 0x06ED)
                    || c == 0x200B || c == 0x200C || c == 0x200D || c == 0x200E || c == 0x200F
                    || c == 0xFEFF) continue;
            switch (c) {
                case 0x0623: case 0x0625: case 0x0622: case 0x0671: case 0x0672: case 0x0673: c = 0x0627; break; // أإآٱٲٳ -> ا
                case 0x0649: c = 0x064A; break; // ى -> ي
                case 0x0629: c = 0x0647; break; // ة -> ه
                case 0x0624: c = 0x0648; break; // ؤ -> و
                case 0x0626: c = 0x064A; break; // ئ -> ي
            }
            // Any other character, punctuation included, becomes a space, so "whats-app" later
            // yields the two tokens whats and app.
            if (Character.isLetterOrDigit(c) || c == ' ') b.append(c); else b.append(' ');
        }
        // collapse spaces
        return b.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * A skeleton for fuzzy comparison: drops the letters in {@link #SKIP} so near spellings
     * compare equal. Returns the input unchanged when nothing would be left.
     */
    static String skeleton(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (SKIP.indexOf(c) >= 0) continue;     // drop the vowel carriers entirely
            b.append(c);
        }
        // When every character is in SKIP the input is returned as is, so a non-empty input never
        // yields an empty skeleton.
        return b.length() == 0 ? s : b.toString();
    }

    /** Levenshtein distance; 9 when the lengths differ by more than one. */
    static int distance(String a, String b) {
        if (a.equals(b)) return 0;
        // Any length gap above one returns 9 without building the table; wakeWord only accepts
        // distances of at most 1, so 9 means no match.
        if (Math.abs(a.length() - b.length()) > 1) return 9;   // too far apart to be worth computing
        // Two-row dynamic programming: prev holds distances from the first i-1 letters of a to
        // each prefix of b, cur builds the next row.
        int[] prev = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int[] cur = new int[b.length() + 1];
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                // Diagonal step: free when the letters agree, one substitution otherwise; "ab"
                // against "ac" ends at 1.
                int sub = prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                cur[j] = Math.min(Math.min(prev[j] + 1, cur[j - 1] + 1), sub);
            }
            prev = cur;
        }
        return prev[b.length()];
    }

    /** True when the text, once normalised, is exactly the word "انغامي". */
    static boolean anghamiWord(String s) {
        if (s == null) return false;
        return norm(s).equals("انغامي");
    }

    /**
     * The wake word: "اغنية", or a word starting with "مز" that is within one edit of
     * "مزيكا" (both compared as skeletons).
     */
    static boolean wakeWord(String s) {
        if (s == null || s.isEmpty()) return false;
        String n = skeleton(norm(s));
        // skeleton("اغنية") is غن, so "أغنيه" matches too: norm makes it اغنيه and skeleton drops
        // the alef, ya and ha.
        for (String w : new String[]{ skeleton("اغنية") }) {
            if (n.equals(w)) return true;
        }
        // One free error, only for words that start like "مزيكا".
        if (n.startsWith("مز") && distance(n, skeleton("مزيكا")) <= 1) return true;
        return false;
    }

    /** The user's own taught pairs, each stored as "heard>result" on skeletons. */
    private static final LinkedHashSet<String> USER_PAIRS = new LinkedHashSet<String>();

    /**
     * Replaces the whole set; entries with no '>' or with '>' as first character are skipped, and
     * the LinkedHashSet keeps the string's order.
     */
    static void loadPairs(String csv) {
        USER_PAIRS.clear();
        if (csv == null) return;
        for (String p : csv.split(",")) {
            String t = p.trim();
            if (t.indexOf('>') > 0) USER_PAIRS.add(t);
        }
    }

    static boolean taughtPair(String heard, String badResult) {
        if (heard == null) return false;
        // Built through the same norm-then-skeleton path as addPair, so only keys made the same
        // way match; a null badResult counts as empty.
        return USER_PAIRS.contains(skeleton(norm(heard)) + ">" + skeleton(norm(badResult == null ? "" : badResult)));
    }

    /** Add "heard>badResult"; returns the stored key, or null when empty or not 3..12 chars long. */
    static String addPair(String heard, String badResult) {
        if (heard == null || heard.isEmpty()) return null;
        String key = skeleton(norm(heard)) + ">" + skeleton(norm(badResult == null ? "" : badResult));
        // The length covers the whole key, separator included: مزك with غن gives مزك>غن, six
        // characters, inside the 3..12 range.
        if (key.length() < 3 || key.length() > 12) return null;
        // Adding an existing key changes nothing, and it still returns that key.
        USER_PAIRS.add(key);
        return key;
    }

    static String pairsCsv() {
        StringBuilder sb = new StringBuilder();
        // Writes the comma-joined form loadPairs reads back, in insertion order.
        for (String k : USER_PAIRS) { if (sb.length() > 0) sb.append(','); sb.append(k); }
        return sb.toString();
    }
    /** Split a normalised string into word tokens. */
    static List<String> tokens(String s) {
        // Normalises again, so callers may pass raw text.
        String n = norm(s);
        List<String> out = new ArrayList<String>();
        if (n.isEmpty()) return out;
        for (String t : n.split(" ")) if (t.length() > 0) out.add(t);
        return out;
    }


}
