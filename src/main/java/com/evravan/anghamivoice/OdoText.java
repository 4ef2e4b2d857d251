/*
 * Cleans raw OCR text into an odometer figure without any Android types. Ocr.digits calls it on
 * Tesseract's output, and an empty result is what readOdometer's caller treats as no reading. The
 * output is either empty or three to seven ASCII digits.
 */
package com.evravan.anghamivoice;

/** Reads an odometer figure out of what OCR hands back. No Android.
 *
 *  Letters that OCR commonly gives for digits are mapped back to those digits;
 *  everything else is dropped. */
public class OdoText {

    public static String digits(String raw) {
        // A null input gives an empty string, the same as no reading.
        if (raw == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Digits are kept; a lookalike letter takes its digit's place, so "1O5,2S4" becomes
            // "105254".
            if (c >= '0' && c <= '9') { out.append(c); continue; }
            switch (c) {
                case 'O': case 'o': case 'D': case 'Q': out.append('0'); break;
                case 'l': case 'I': case '|': case 'i': out.append('1'); break;
                case 'S': case 's': out.append('5'); break;
                case 'B': out.append('8'); break;
                case 'Z': case 'z': out.append('2'); break;
                case 'G': out.append('6'); break;
                default: break;
            }
        }
        // keep the first seven figures
        String s = out.toString();
        // Example: "12345678" is cut to "1234567", keeping the leftmost figures.
        if (s.length() > 7) s = s.substring(0, 7);
        // Example: "12" gives an empty string.
        if (s.length() < 3) return "";  // fewer than three digits is not a reading
        return s;
    }
}
