/*
 * Keeps recognition diagnostics in static volatile fields shared across the whole process.
 * remember records each error, and for the audio, client and server codes it starts a five-minute
 * window in which googleBroken reports true. ok() ends that window early. line() assembles a
 * status string for display, and meaning() turns an error code into a message.
 */
package com.evravan.anghamivoice;

import android.content.Context;
import android.speech.SpeechRecognizer;

/**
 * Remembers the last recognition error and whether Google's recogniser should be avoided for a while.
 */
public class Diag {

    private static volatile int lastError = 0;
    private static volatile long lastErrorAt = 0;
    private static volatile boolean usedGoogle = false;
    /** Non-zero means Google has failed and should be left alone for a while */
    private static volatile long brokenAt = 0;

    public static void remember(Context ctx, int code) {
        lastError = code;
        lastErrorAt = System.currentTimeMillis();
        // ERROR_AUDIO(3)/ERROR_CLIENT(5)/ERROR_SERVER(4): stay off Google for a while
        if (code == 3 || code == 5 || code == 4) brokenAt = System.currentTimeMillis();
    }

    /** How long Google stays off after a failure: 5 minutes */
    private static final long BROKEN_FOR_MS = 300_000;

    public static boolean googleBroken() {
        // A failure at time t gives true until t+299,999 ms and false from t+300,000 on. brokenAt
        // of 0 always gives false.
        return brokenAt > 0 && (System.currentTimeMillis() - brokenAt) < BROKEN_FOR_MS;
    }

    public static void usedGoogle() {
        usedGoogle = true;
    }

    public static boolean googleUsed() {
        return usedGoogle;
    }

    /** A recognition that actually worked — Google is trusted again */
    public static void ok() {
        brokenAt = 0;
        lastError = 0;
    }

    public static String line(Context ctx) {
        // The status line joins the audio route, whether the system recogniser and the local
        // recogniser are available, and the last error code when one is recorded, separated by " ·
        // ".
        String s = AudioRoute.describe(ctx);
        s += " · " + ctx.getString(SpeechRecognizer.isRecognitionAvailable(ctx)
                ? R.string.diag_google_ok : R.string.diag_google_no);
        s += " · " + ctx.getString(LocalListen.available(ctx)
                ? R.string.diag_local_ok : R.string.diag_local_no);
        if (lastError != 0) {
            s += " · " + ctx.getString(R.string.diag_last_error, String.valueOf(lastError));
        }
        return s;
    }

    /** What the error code means, in words a driver can act on — not the raw integer */
    public static String meaning(Context ctx, int code) {
        // Codes 1 and 2 share the network message. Any code outside 1 to 9 falls through to the
        // generic text.
        switch (code) {
            case 1: case 2: return ctx.getString(R.string.err_net);
            case 3: return ctx.getString(R.string.err_audio);
            case 4: return ctx.getString(R.string.err_server);
            case 5: return ctx.getString(R.string.err_client);
            case 6: return ctx.getString(R.string.err_timeout);
            case 7: return ctx.getString(R.string.err_nomatch);
            case 8: return ctx.getString(R.string.err_busy);
            case 9: return ctx.getString(R.string.err_perm);
            default: return ctx.getString(R.string.err_other);
        }
    }
}
