/*
 * Brings DriveActivity back to the front shortly after being asked, but not while a call, a VoIP
 * session or ringing holds the audio mode. after schedules the first attempt on the main looper.
 * Each attempt first requires Actions.canLaunchFromBackground. During a call the attempt re-posts
 * itself every 1.5 s, up to 40 retries (about one minute), then gives up.
 */
package com.evravan.anghamivoice;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

public class BackToApp {

    private static final long DEFAULT_DELAY_MS = 1_200L;
    private static final long RETRY_MS = 1_500L;
    private static final int MAX_TRIES = 40;
    private static final Handler ui = new Handler(Looper.getMainLooper());

    public static void after(Context ctx) {
        after(ctx, DEFAULT_DELAY_MS);
    }

    public static void after(Context ctx, long delayMs) {
        if (ctx == null) return;
        // The application context is captured so that pending runnables hold no reference to the
        // caller's own context.
        final Context app = ctx.getApplicationContext();
        ui.postDelayed(new Runnable() { @Override public void run() { bring(app); } }, delayMs);
    }

    private static void bring(final Context app) {
        bring(app, 0);
    }

    /**
     * tries counts the retries; once it reaches MAX_TRIES while a call is still active, the
     * attempt is dropped without notice.
     */
    private static void bring(final Context app, final int tries) {
        if (!Actions.canLaunchFromBackground(app)) {
            return;
        }
        if (inCall(app)) {
            if (tries >= MAX_TRIES) return;
            ui.postDelayed(new Runnable() { @Override public void run() { bring(app, tries + 1); } }, RETRY_MS);
            return;
        }
        Intent i = new Intent(app, DriveActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP and
        // REORDER_TO_FRONT bring an existing instance forward instead of stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        try {
            app.startActivity(i);
        } catch (Throwable ignored) {
        }
    }

    static boolean inCall(Context ctx) {
        // Any failure to read the mode counts as not in a call, so the launch is tried at once
        // rather than retried.
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return false;
            return !mayTakeScreen(am.getMode());
        } catch (Throwable ignored) { return false; }
    }

    // True when no call, VoIP session or ringing is holding the audio mode.
    static boolean mayTakeScreen(int audioMode) {
        return audioMode != AudioManager.MODE_IN_CALL
                && audioMode != AudioManager.MODE_IN_COMMUNICATION
                && audioMode != AudioManager.MODE_RINGTONE;
    }
}
