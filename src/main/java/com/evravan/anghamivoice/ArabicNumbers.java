/*
 * Turns a recognized utterance into a long, or -1 when nothing in it reads as a number.
 * Arabic-Indic and Persian digits go to ASCII, and two or more digits without a scale word are
 * returned directly. Otherwise the text goes through Arabic.norm, is split into tokens, and each
 * token is matched against the word tables, which were built with the same normalization. Matched
 * values build up a pending chunk, `current`, which a thousand or million word multiplies into
 * `result`.
 */
package com.evravan.anghamivoice;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses spoken Arabic numbers (e.g. "واحد وعشرون" or "21") into an integer.
 *
 * Handles: MSA + Egyptian colloquial forms, gender variants, the "و" (and)
 * connector, hundreds, thousands, millions, and Arabic-Indic/ASCII digits.
 * Returns -1 when it can't interpret the utterance as a number.
 */
public class ArabicNumbers {

    private static final Map<String, Integer> ONES = map(new Object[][]{
            {"صفر", 0},
            {"واحد", 1}, {"واحدة", 1}, {"أحد", 1}, {"احد", 1}, {"حادي", 1}, {"الحادي", 1},
            {"اثنين", 2}, {"اتنين", 2}, {"اثنتين", 2}, {"اثنا", 2}, {"اثنى", 2}, {"ثاني", 2}, {"الثاني", 2},
            {"ثلاث", 3}, {"ثلاثة", 3}, {"تلاتة", 3}, {"تلات", 3},
            {"أربع", 4}, {"أربعة", 4}, {"اربعة", 4}, {"اربع", 4},
            {"خمس", 5}, {"خمسة", 5},
            {"ست", 6}, {"ستة", 6},
            {"سبع", 7}, {"سبعة", 7},
            {"ثمان", 8}, {"ثمانية", 8}, {"تمانية", 8}, {"تمان", 8},
            {"تسع", 9}, {"تسعة", 9},
            {"عشرة", 10},
    });

    private static final Map<String, Integer> TEENS = map(new Object[][]{
            {"أحد عشر", 11}, {"احدعشر", 11}, {"احداشر", 11}, {"حداشر", 11},
            {"اثنى عشر", 12}, {"اثنا عشر", 12}, {"اثناعشر", 12}, {"اثناشر", 12}, {"اتناشر", 12},
            {"ثلاثة عشر", 13}, {"ثلاثتاشر", 13}, {"تلتاشر", 13},
            {"أربعة عشر", 14}, {"أربعتاشر", 14}, {"اربعتاشر", 14},
            {"خمسة عشر", 15}, {"خمستاشر", 15},
            {"ستة عشر", 16}, {"ستاشر", 16},
            {"سبعة عشر", 17}, {"سبعتاشر", 17},
            {"ثمانية عشر", 18}, {"ثمانتاشر", 18}, {"تمانتاشر", 18},
            {"تسعة عشر", 19}, {"تسعتاشر", 19},
    });

    private static final Map<String, Integer> TENS = map(new Object[][]{
            {"عشرين", 20}, {"عشرون", 20},
            {"ثلاثين", 30}, {"ثلاثون", 30}, {"تلاتين", 30},
            {"أربعين", 40}, {"اربعين", 40}, {"اربعون", 40},
            {"خمسين", 50}, {"خمسون", 50},
            {"ستين", 60}, {"ستون", 60},
            {"سبعين", 70}, {"سبعون", 70},
            {"ثمانين", 80}, {"تمانين", 80}, {"ثمانون", 80},
            {"تسعين", 90}, {"تسعون", 90},
    });

    private static final Map<String, Integer> HUNDREDS = map(new Object[][]{
            {"مائة", 100}, {"مئة", 100}, {"مائة", 100}, {"ميه", 100}, {"مية", 100},
            {"مئتي", 200}, {"مائتي", 200}, {"مئتا", 200}, {"مائتا", 200},
            {"مائتان", 200}, {"مئتان", 200}, {"مايتين", 200}, {"مئتين", 200},
            {"مائتين", 200}, {"ميتين", 200}, {"متين", 200},
            {"ثلاثميه", 300}, {"ثلاثمية", 300}, {"ثلاثمائة", 300},
            {"تلتميه", 300}, {"تلتمية", 300},
            {"اربعمائة", 400}, {"اربعميه", 400}, {"اربعمية", 400},
            {"ربعميه", 400}, {"ربعمية", 400},
            {"خمسمية", 500}, {"خمسميه", 500}, {"خمسمائة", 500},
            {"ستمية", 600}, {"ستميه", 600}, {"ستمائة", 600},
            {"سبعمية", 700}, {"سبعميه", 700}, {"سبعمائة", 700},
            {"تمنمية", 800}, {"تمنميه", 800}, {"ثمانمائة", 800},
            {"تسعمية", 900}, {"تسعميه", 900}, {"تسعمائة", 900},
    });

    /**
     * Each key passes through Arabic.norm, so spellings that normalize alike collapse into one
     * entry and the later put wins. Each pair must be a String and an Integer, or the cast throws
     * while the class is initialized.
     */
    private static Map<String, Integer> map(Object[][] pairs) {
        Map<String, Integer> m = new HashMap<>();
        for (Object[] p : pairs) m.put(Arabic.norm((String) p[0]), (Integer) p[1]);
        return m;
    }

    /** Parse a recognized utterance into an integer, or -1 if not a number. */
    public static long parse(String utterance) {
        if (utterance == null) return -1;
        String s = asciiDigits(utterance);
        if (s.trim().isEmpty()) return -1;

        // Direct digits: "21" / "٢١"
        StringBuilder digits = new StringBuilder();
        // Digits are collected from the whole string, even when separated by words, so "2 و 1"
        // yields "21".
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') digits.append(c);
        }
        String text = Arabic.norm(s);
        // Tokens split on whitespace, the Arabic comma, comma and period, so each table lookup
        // sees one word. "أحد عشر" therefore arrives as two tokens, and the bare "عشر" branch
        // joins them.
        String[] tokens = text.split("[\\s،,.]+");
        boolean scaled = false;
        for (String w : tokens) scaled |= scale(w) > 0;
        // A lone digit, or digits before a thousand or million word ("45 ألف"), go to word
        // parsing, which reads a run of digits as one number. parseLong throws on more than 19
        // digits; the exception is swallowed and word parsing runs instead.
        if (digits.length() >= 2 && !scaled) {
            try { return Long.parseLong(digits.toString()); } catch (Exception ignored) {}
        }

        // `result` holds finished scaled parts; `current` holds the pending value below a scale
        // word. Both are summed at the end.
        long result = 0, current = 0;
        boolean any = false;
        int lastSmall = 0; // value of the last number word, to decide whether a bare "عشر" counts

        for (int idx = 0; idx < tokens.length; idx++) {
            String word = tokens[idx];
            if (word.isEmpty()) continue;

            // strip a leading "و" (and) glued to the word
            boolean hadConj = false;
            // Words of two letters or fewer are left alone. The forms of "واحد" are excluded
            // because their leading و is part of the word. "وعشرين" becomes "عشرين" and sets
            // hadConj.
            if (word.startsWith("و") && word.length() > 2
                    && !word.equals(Arabic.norm("واحد")) && !word.equals(Arabic.norm("واحدة"))) {
                hadConj = true;
                word = word.substring(1);
            }
            if (word.equals("و")) continue;

            // big-number scale
            long scale = scale(word);
            // The article is stripped only when the whole word is not already a scale word, and
            // only if more than one letter remains.
            if (scale == 0 && word.startsWith("ال") && word.length() > 3) {
                // strip a definite article "ال" and retry
                word = word.substring(2);
                scale = scale(word);
            }
            if (scale > 0) {
                // after a conjunction ("وألف") the scale is added on its own;
                // otherwise it multiplies the pending small chunk
                if (hadConj) result += scale;
                else {
                    // "تلات الاف" gives current=3 and scale=1000, so result=3000. A bare "الف"
                    // with nothing pending uses multiplier 1. Resetting current keeps the next
                    // chunk from being multiplied again.
                    long multiplier = (current == 0) ? 1 : current;
                    result += multiplier * scale;
                    current = 0;
                }
                lastSmall = 0;
                any = true;
                continue;
            }
            // "ثلاث عشر" gives 3 then +10, so 13. Without a preceding unit, "عشر" is skipped
            // unless the next raw token is a scale word.
            if (word.equals("عشر")) {
                // a bare "عشر" counts only after a unit 1..9 or before a scale word
                boolean nextIsScale = idx + 1 < tokens.length && scale(tokens[idx + 1]) > 0;
                if (nextIsScale || (lastSmall >= 1 && lastSmall <= 9)) {
                    current += 10; lastSmall = 10; any = true;
                }
                // else: ignore stray "عشر" word
                continue;
            }
            Integer h = HUNDREDS.get(word);
            if (h != null) {
                // a bare hundred after a unit 1..9 multiplies it (e.g. "تلات مية")
                if (h == 100 && current >= 1 && current <= 9) {
                    current *= 100;
                } else {
                    current += h; lastSmall = h;
                }
                any = true;
                continue;
            }
            if (word.matches("\\d{1,18}")) {
                long d = Long.parseLong(word);
                current += d; lastSmall = d < 10 ? (int) d : 0; any = true; continue;
            }
            Integer t = TENS.get(word);
            // Tens, teens and ones simply add, so "واحد وعشرين" gives 1+20=21. lastSmall records
            // the value for a later "عشر".
            if (t != null) { current += t; lastSmall = t; any = true; continue; }
            Integer teen = TEENS.get(word);
            if (teen != null) { current += teen; lastSmall = teen; any = true; continue; }
            Integer o = ONES.get(word);
            if (o != null) { current += o; lastSmall = o; any = true; continue; }
            // unknown token (filler speech) — ignore
        }
        // `any` is set only when some token matched, so pure filler speech returns -1 rather than
        // 0.
        if (!any) return -1;
        return result + current;
    }

    /**
     * Matches raw and normalized spellings of thousand and million words, singular, plural and
     * dual. The dual forms return double the scale. Zero means the word is not a scale word.
     */
    private static long scale(String w) {
        if (w.equals("الف") || w.equals(Arabic.norm("ألف")) || w.equals("الاف") || w.equals(Arabic.norm("آلاف"))) return 1000;
        if (w.equals(Arabic.norm("ألفين")) || w.equals("الفين")) return 2000;
        if (w.equals("ملايين") || w.equals("ملاين") || w.equals("مليون")) return 1000000;
        if (w.equals("مليونان") || w.equals("مليونين")) return 2000000;
        if (w.equals("الفان")) return 2000;
        if (w.equals("الفا")) return 1000;
        if (w.equals(Arabic.norm("مليون")) || w.equals("مليون")) return 1000000;
        if (w.equals(Arabic.norm("مليونين")) || w.equals("مليونين")) return 2000000;
        return 0;
    }

    /** Map Arabic-Indic (٠-٩) and Persian digits to ASCII. */
    static String asciiDigits(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // U+0660..U+0669 are the Arabic-Indic digits and U+06F0..U+06F9 the extended (Persian)
            // digits. Each is shifted by its block's zero, so '٣' becomes '3'.
            if (c >= '\u0660' && c <= '\u0669') b.append((char) ('0' + (c - '\u0660')));
            else if (c >= '\u06F0' && c <= '\u06F9') b.append((char) ('0' + (c - '\u06F0')));
            else b.append(c);
        }
        return b.toString();
    }
}
