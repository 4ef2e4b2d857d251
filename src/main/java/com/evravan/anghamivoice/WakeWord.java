/*
 * Tells whether a recognised text holds the wake phrase: a word that is the app's name or the
 * wake word (Arabic.anghamiWord, Arabic.wakeWord), or what the user taught on the Tune screen,
 * stored as a pair with the wake word and checked with Arabic.taughtPair.
 */
package com.evravan.anghamivoice;

/** The wake phrase check used by the wake loop and the Tune screen. */
public class WakeWord {

    /** The wake word that a taught pair stands for. */
    static final String WORD = "اغنية";

    public static boolean matches(String text) {
        if (Arabic.taughtPair(text, WORD)) return true;
        for (String t : Arabic.tokens(text)) {
            if (Arabic.anghamiWord(t) || Arabic.wakeWord(t) || Arabic.taughtPair(t, WORD)) return true;
        }
        return false;
    }
}
