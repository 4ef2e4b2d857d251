/*
 * Works out which contact a spoken command names and splits off the message that follows. best()
 * normalises each word and tries the first four, three, two, then one words as a whole-word key.
 * It retries once without a leading prefix letter, and the first length that hits wins. Several
 * hits become an ambiguous list unless exactly one name equals the key. When nothing matches, a
 * leading 7 to 15 digit number is taken as the phone. fromAlias() builds the same Match when an
 * alias stands in for the name.
 */
package com.evravan.anghamivoice;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure Java contact resolution, no Android imports.
 *
 * The spoken text holds the name followed by the rest (the message). The name may span several
 * words, so the longest span is tried first to keep the message from being eaten into the recipient.
 */
public class ContactMatch {

    public static class Entry {
        public final String name;
        public final String phone;
        public Entry(String name, String phone) { this.name = name; this.phone = phone; }
    }

    public static class Match {
        public String name = "";
        public String phone = "";
        /** Whatever is left after the name, dictated as the message */
        public String rest = "";
        /** How many spoken words the name used */
        public int matchedWords = 0;
        /** More than one contact shares this name — ask, do not guess */
        public List<String> ambiguous = new ArrayList<>();
        /**
         * A Match holding only ambiguous names, or nothing at all, has an empty phone and so is
         * not found.
         */
        public boolean found() { return phone != null && phone.length() > 0; }
    }

    /**
     * Finds which contact the utterance addresses.
     *
     * @param spoken raw text
     * @param book   contacts to search
     */
    public static Match best(String spoken, List<Entry> book) {
        Match out = new Match();
        if (spoken == null) return out;
        // words keeps the spoken forms, from which the message is rebuilt; norms holds the
        // normalised forms used only for matching. Both have one entry per word, so index i is the
        // same word in each.
        String[] words = spoken.trim().split("\\s+");
        List<String> norms = new ArrayList<>();
        for (String w : words) norms.add(Arabic.norm(w));
        if (norms.isEmpty() || book == null) return out;

        // Longest first, at most four words
        for (int take = Math.min(4, norms.size()); take >= 1; take--) {
            String key = join(norms, take);
            List<Entry> hits = findAll(key, book);

            // A ب or ل prefix may stick to the first word: retry without it
            if (hits.isEmpty()) {
                String first = norms.get(0);
                // Only first words longer than two characters are stripped, so a short word is
                // never cut down to a single letter.
                if (first.length() > 2 && (first.startsWith("ب") || first.startsWith("ل"))) {
                    List<String> tweaked = new ArrayList<>(norms);
                    tweaked.set(0, first.substring(1));
                    String tweakedKey = join(tweaked, take);
                    List<Entry> tweakedHits = findAll(tweakedKey, book);
                    if (!tweakedHits.isEmpty()) {
                        hits = tweakedHits;
                        key = tweakedKey;
                        // Drop the prefix from the spoken word as well
                        words[0] = words[0].replaceFirst("^[بل]", "");
                    }
                }
            }

            if (!hits.isEmpty()) {
                if (hits.size() > 1) {
                    // Several matches: take the single exact one, otherwise report them all
                    List<Entry> exact = new ArrayList<>();
                    for (Entry e : hits) if (Arabic.norm(e.name).equals(key)) exact.add(e);
                    if (exact.size() == 1) {
                        hits = exact;
                    } else {
                        out.matchedWords = take;
                        for (Entry e : hits) {
                            boolean dup = false;
                            for (String n : out.ambiguous) if (n.equals(e.name)) dup = true;
                            if (!dup) out.ambiguous.add(e.name);
                        }
                        return out;
                    }
                }
                Entry e = hits.get(0);
                out.name = e.name;
                out.phone = e.phone;
                out.matchedWords = take;
                // The rest is rebuilt from the spoken words after the name. For example, "ahmed
                // ali see you soon" matched on two words leaves "see you soon".
                StringBuilder rest = new StringBuilder();
                for (int i = take; i < words.length; i++) {
                    if (rest.length() > 0) rest.append(' ');
                    rest.append(words[i]);
                }
                out.rest = rest.toString().trim();
                return out;
            }
        }

        // Nothing on file: if the first word is a number, use it as the phone
        String first = norms.get(0);
        // The fallback needs the normalised first word to be 7 to 15 ASCII digits; the rest is
        // everything after that one word.
        if (first.matches("\\d{7,15}")) {
            out.name = first;
            out.phone = first;
            out.matchedWords = 1;
            StringBuilder rest = new StringBuilder();
            for (int i = 1; i < words.length; i++) {
                if (rest.length() > 0) rest.append(' ');
                rest.append(words[i]);
            }
            out.rest = rest.toString().trim();
        }
        return out;
    }

    /** An alias stands in for the name; the words after it are the rest */
    public static Match fromAlias(String spoken, String alias, String name, String phone) {
        // The alias is assumed to open the spoken text, so the rest skips as many spoken words as
        // the alias has, without comparing them. matchedWords stays 1 even for a multi-word alias.
        Match out = new Match();
        out.name = name;
        out.phone = phone;
        out.matchedWords = 1;
        String[] words = spoken == null ? new String[0] : spoken.trim().split("\\s+");
        String[] aliasWords = alias == null ? new String[0] : alias.trim().split("\\s+");
        StringBuilder rest = new StringBuilder();
        for (int i = aliasWords.length; i < words.length; i++) {
            if (rest.length() > 0) rest.append(' ');
            rest.append(words[i]);
        }
        out.rest = rest.toString().trim();
        return out;
    }

    private static String join(List<String> norms, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n && i < norms.size(); i++) {
            if (b.length() > 0) b.append(' ');
            b.append(norms.get(i));
        }
        return b.toString();
    }

    /**
     * Entries with no name, no phone, or a name that normalises to empty are skipped, so every hit
     * has a phone. The four tests match only on word boundaries: "ali" hits "ali hassan" and "omar
     * ali" but not "alia".
     */
    private static List<Entry> findAll(String key, List<Entry> book) {
        List<Entry> hits = new ArrayList<>();
        if (key == null || key.isEmpty()) return hits;
        for (Entry e : book) {
            if (e.name == null || e.name.isEmpty()) continue;
            if (e.phone == null || e.phone.isEmpty()) continue;
            String n = Arabic.norm(e.name);
            if (n.isEmpty()) continue;
            // Whole-word match only
            if (n.equals(key)
                    || n.startsWith(key + " ")
                    || n.contains(" " + key + " ")
                    || n.endsWith(" " + key)) {
                hits.add(e);
            }
        }
        return hits;
    }
}
