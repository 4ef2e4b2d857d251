/*
 * Classifies chunk loudness as speech or silence against an adaptive noise floor, holding a short
 * hangover after loud chunks.
 */
package com.evravan.anghamivoice;

/** very light energy-based voice activity detector */
public class Vad {
    private double noiseFloor = 250;
    private static final double MIN_RMS = 300;
    private boolean inSpeech = false;
    private int hangover = 0;

    /** RMS of a 16-bit PCM chunk */
    public static double rms(short[] s, int n) {
        if (n <= 0) return 0;
        double sum = 0;
        for (int i = 0; i < n; i++) sum += (double) s[i] * s[i];
        return Math.sqrt(sum / n);
    }

    /** feed loudness; returns true while speech is likely present */
    public boolean feed(double level) {
        // The threshold is three times the floor but never below 300; with the starting floor of
        // 250, a chunk needs an RMS above 750.
        boolean loud = level > Math.max(MIN_RMS, noiseFloor * 3);
        if (loud) { inSpeech = true; hangover = 9; return true; }
        if (inSpeech) {
            // After a loud chunk the next 8 quiet chunks still return true, and the ninth ends
            // speech; the floor adapts only outside speech.
            if (--hangover > 0) return true;
            inSpeech = false;
        }
        noiseFloor = noiseFloor * 0.98 + level * 0.02;   // slowly adapt to background
        if (noiseFloor < 120) noiseFloor = 120;
        return false;
    }

    public boolean inSpeech() { return inSpeech; }
    public void reset() { inSpeech = false; hangover = 0; }
}
