/*
 * Formats numbers for display with US locale rules, so digits stay Western whatever the device
 * language. It also reads numbers back from text that may hold Arabic-Indic or Extended
 * Arabic-Indic digits. of, of1, of2 and money are the base formatters, and each withUnit adds a
 * non-breaking space and the unit.
 */
package com.evravan.anghamivoice;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Driver-facing numbers always render in Western digits (1,234 / 4.2 / 865).
 */
public class Digits {

    public static String of(long n) {
        // Groups thousands with commas, so 45200 gives "45,200".
        return NumberFormat.getInstance(Locale.US).format(n);
    }

    public static String of1(double n) {
        return String.format(Locale.US, "%.1f", n);
    }

    public static String of2(double n) {
        return String.format(Locale.US, "%.2f", n);
    }

    public static String money(double egp) {
        // Rounds to a whole amount before formatting: 1234.5 gives "1,235" and -0.4 gives "0".
        return of(Math.round(egp));
    }

    public static String withUnit(long n, String unit) {
        return of(n) + "\u00A0" + unit;
    }

    public static String withUnit(double egp, String unit) {
        return money(egp) + "\u00A0" + unit;
    }

    public static String withUnit1(double n, String unit) {
        return of1(n) + "\u00A0" + unit;
    }

    public static String withUnit2(double n, String unit) {
        return of2(n) + "\u00A0" + unit;
    }

    /**
     * Normalise Arabic-Indic / Eastern-Arabic numerals to Western (0-9), and the Arabic decimal and
     * thousands separators to '.' and ','.
     */
    public static String latin(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length());
        // Each character maps to exactly one character, so the length never changes; anything not
        // listed passes through unchanged.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '\u0660' && c <= '\u0669') b.append((char) ('0' + (c - '\u0660')));     // ٠-٩
            else if (c >= '\u06F0' && c <= '\u06F9') b.append((char) ('0' + (c - '\u06F0')));// ۰-۹
            else if (c == '\u066B') b.append('.');   // Arabic decimal separator
            else if (c == '\u066C') b.append(',');   // Arabic thousands separator
            else b.append(c);
        }
        return b.toString();
    }

    /** Parses "45200", "45,200", "٤٥٢٠٠" or any digit run out of spoken/typed text; -1 if none */
    public static long parse(String s) {
        // Every digit anywhere in the text is kept in order and everything else is dropped. So
        // "45,200" and "45 200 km" both give 45200, and "3 then 4" gives 34. A digit run too long
        // for a long makes parseLong throw, which also yields -1.
        if (s == null) return -1;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') b.append(c);
            else if (c >= '\u0660' && c <= '\u0669') b.append((char) ('0' + (c - '\u0660')));
            else if (c >= '\u06F0' && c <= '\u06F9') b.append((char) ('0' + (c - '\u06F0')));
        }
        if (b.length() == 0) return -1;
        try { return Long.parseLong(b.toString()); } catch (Exception e) { return -1; }
    }
}
