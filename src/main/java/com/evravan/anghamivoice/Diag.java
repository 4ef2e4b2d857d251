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
        if (code == SpeechRecognizer.ERROR_AUDIO || code == SpeechRecognizer.ERROR_CLIENT
                || code == SpeechRecognizer.ERROR_SERVER) brokenAt = System.currentTimeMillis();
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
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_NETWORK: return ctx.getString(R.string.err_net);
            case SpeechRecognizer.ERROR_AUDIO: return ctx.getString(R.string.err_audio);
            case SpeechRecognizer.ERROR_SERVER: return ctx.getString(R.string.err_server);
            case SpeechRecognizer.ERROR_CLIENT: return ctx.getString(R.string.err_client);
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return ctx.getString(R.string.err_timeout);
            case SpeechRecognizer.ERROR_NO_MATCH: return ctx.getString(R.string.err_nomatch);
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return ctx.getString(R.string.err_busy);
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return ctx.getString(R.string.err_perm);
            default: return ctx.getString(R.string.err_other);
        }
    }
}
