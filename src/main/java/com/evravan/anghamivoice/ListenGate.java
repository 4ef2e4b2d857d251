/*
 * Decides whether the wake loop keeps the microphone closed: while the app's own voice is playing,
 * and until a quiet deadline (elapsedRealtime) that WakeService sets after opening a song or an
 * artist page.
 */
package com.evravan.anghamivoice;

/** When the microphone rests. */
public class ListenGate {

    public static boolean quiet(boolean speaking, long nowElapsed, long quietUntil) {
        return speaking || nowElapsed < quietUntil;
    }
}
