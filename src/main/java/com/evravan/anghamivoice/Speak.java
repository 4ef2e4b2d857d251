/*
 * Speaks short spoken feedback through one shared TextToSpeech engine, preferring Arabic and
 * falling back to the device locale. init creates the engine asynchronously, and only its onInit
 * callback sets ready, so until then say just runs the callback and returns. Each say tags the
 * text with a unique utterance id, parks the caller's callback in pending, takes transient audio
 * focus, chimes, and then speaks 170 ms later on the main thread. The engine's onDone or onError,
 * or a 6 s timer, calls fire, which clears the speaking flag, releases focus and runs the parked
 * callback once.
 */
package com.evravan.anghamivoice;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/** Voice feedback: Arabic TTS (falling back to the default locale), played
 *  as media after a short chime while holding transient audio focus. */
public class Speak {

    /**
     * Single process-wide engine; it is null until init and again after shutdown.
     */
    private static TextToSpeech tts;
    /**
     * Set only at the end of onInit, after the language and audio attributes are applied, so no
     * text is spoken before the engine is configured.
     */
    private static boolean ready = false;
    /**
     * True when the engine reports Arabic at language, country or variant level; it is set in
     * onInit and read by arabicAvailable.
     */
    private static boolean arabicOk = false;

    // engine state, driven by the utterance progress listener
    private static volatile boolean speaking = false;
    /**
     * elapsedRealtime of the last fire, or 0 before any utterance has finished; speaking() uses it
     * for the trailing window.
     */
    private static volatile long endedAt = 0;
    /**
     * Maps utterance id to callback; fire removes the entry, so a callback runs at most once even
     * when both onDone and the 6 s timer fire for the same id.
     */
    private static final ConcurrentHashMap<String, Runnable> pending =
            new ConcurrentHashMap<String, Runnable>();
    /**
     * Keeps the progress listener from being installed again on every say.
     */
    private static boolean listenerSet = false;

    private static ToneGenerator tone;
    private static android.media.AudioManager am;
    private static Object focusLock = null;   // non-null while transient focus is held
    private static android.media.AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * Application context used to request audio focus; init, say and focus refresh it.
     */
    private static Context lastContext;

    /**
     * Only the first call, or the first after shutdown, builds the engine; later calls just
     * refresh lastContext.
     */
    public synchronized static void init(Context c) {
        if (c != null) lastContext = c.getApplicationContext();
        if (tts != null) return;
        // bind the engine to the application context, not a short-lived Activity
        final Context app = c.getApplicationContext();
        tts = new TextToSpeech(app, new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS) return;   // leave not-ready
                try {
                    // The probe result only feeds arabicAvailable; setLanguage below decides the
                    // locale actually used, and a missing-data or unsupported result switches to
                    // the device default.
                    int r = tts.isLanguageAvailable(new Locale("ar"));
                    arabicOk = (r == TextToSpeech.LANG_AVAILABLE
                            || r == TextToSpeech.LANG_COUNTRY_AVAILABLE
                            || r == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE);
                    int sr = tts.setLanguage(new Locale("ar"));
                    if (sr == TextToSpeech.LANG_MISSING_DATA
                            || sr == TextToSpeech.LANG_NOT_SUPPORTED) {
                        tts.setLanguage(Locale.getDefault());
                    }
                } catch (Exception ignored) {}
                try {
                    // play speech as media
                    tts.setAudioAttributes(new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
                } catch (Throwable ignored) {}
                // mark ready only after the engine is configured
                ready = true;
            }
        });
    }

    /** true while the engine is talking (incl. a brief 700 ms tail). */
    public static boolean speaking() {
        if (speaking) return true;
        // Example: speech ended at 10000 ms, so at 10500 this returns true and at 10700 it returns
        // false, which gives callers a short quiet margin after the engine stops.
        return endedAt > 0 && (SystemClock.elapsedRealtime() - endedAt) < 700;
    }

    /** knows the Context so it can hold audio focus for the utterance */
    public synchronized static void say(Context c, String text, Runnable afterDone) {
        // A null context keeps the previously stored one, so focus can still be requested.
        lastContext = (c == null) ? lastContext : c.getApplicationContext();
        say(text, afterDone);
    }

    private static void focus(Context c) {
        try {
            // never keep a caller's context; store only the application context
            if (c != null) lastContext = c.getApplicationContext();
            Context ctx = lastContext;
            // With no stored context there is no AudioManager to ask, so speech goes ahead without
            // focus.
            if (ctx == null) return;
            if (am == null) am = (android.media.AudioManager)
                    ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            android.media.AudioAttributes aa = new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            // focusLock marks an outstanding request, so a second say before fire does not request
            // focus again; releaseFocus clears it.
            if (focusLock == null) {
                // MAY_DUCK: other audio is lowered rather than paused
                focusLock = new Object();
                focusListener = new android.media.AudioManager.OnAudioFocusChangeListener() {
                    public void onAudioFocusChange(int f) {}   // we don't handle loss
                };
                am.requestAudioFocus(focusListener, android.media.AudioManager.STREAM_MUSIC,
                   android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }
        } catch (Throwable ignored) {}
    }
    private static void releaseFocus() {
        try {
            // Does nothing when focus was never taken, which lets fire call it unconditionally.
            if (am != null && focusLock != null) {
                am.abandonAudioFocus(focusListener);
                focusLock = null;
            }
        } catch (Throwable ignored) {}
    }

    /** speak and run a callback when the engine reports it finished. */
    public synchronized static void say(String text, Runnable afterDone) {
        // When the engine is not ready or there is nothing to say, the callback still runs
        // synchronously, so callers waiting on it always get called.
        if (tts == null || !ready || text == null || text.isEmpty()) {
            if (afterDone != null) afterDone.run();
            return;
        }
        // nanoTime makes each id distinct, so overlapping says each keep their own pending
        // callback.
        final String utt = "anghami-" + System.nanoTime();
        // Set before speech begins, so speaking() already reports true during the chime delay.
        speaking = true;
        // A no-op placeholder is stored when there is no callback, because ConcurrentHashMap
        // rejects null values.
        pending.put(utt, afterDone != null ? afterDone : new Runnable() { public void run() {} });

        if (!listenerSet) {
            listenerSet = true;
            try {
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    public void onStart(String id) {}
                    public void onDone(String id) { fire(id); }
                    public void onError(String id) { fire(id); }
                });
            } catch (Exception ignored) {}
        }

        // hold transient audio focus for the utterance; fire() releases it
        focus(lastContext);
        beep();
        try {
            // start speaking after the 150 ms chime has finished
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    // QUEUE_FLUSH drops anything still queued on the engine; if speak throws, the
                    // utterance ends through fire at once.
                    try { tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utt); }
                    catch (Exception e) { fire(utt); }
                }
            }, 170);
        } catch (Exception e) {
            // If posting fails, fire runs now and the 6 s timer is never scheduled.
            fire(utt); return;
        }
        // safety net: onDone is normally what calls afterDone, but a silently
        // failing utterance must never block the callback
        new Handler(Looper.getMainLooper()).postDelayed(
            new Runnable() { public void run() { fire(utt); } }, 6000);
    }

    /** A short, low-volume confirmation chime played before speaking. */
    private static void beep() {
        try {
            // Created lazily on the music stream at volume 55 of 100, then reused for every chime.
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 55);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        } catch (Throwable ignored) {}
    }

    private static void fire(String utt) {
        // Only the first call for an id ends it, so a late 6 s timer leaves a newer utterance's
        // speaking flag and focus alone.
        Runnable r = pending.remove(utt);
        if (r == null) return;
        // speaking is cleared and endedAt is stamped before the callback runs, so a callback that
        // checks speaking() sees the tail window rather than active speech.
        speaking = false;
        releaseFocus();                            // one steady focus per speech
        endedAt = SystemClock.elapsedRealtime();
        try { r.run(); } catch (Exception e) {}
    }

    public synchronized static void say(String text) { say(text, null); }

    public static boolean canSpeak() {
        // Reads tts and ready under the class lock, the same lock that init, say and shutdown
        // hold.
        synchronized (Speak.class) {
            if (tts == null || !ready) return false;
        }
        return true;
    }

    public synchronized static boolean arabicAvailable() { return arabicOk; }

    public synchronized static void shutdown() {
        try { if (tts != null) tts.shutdown(); } catch (Exception e) {}
        try { if (tone != null) tone.release(); } catch (Exception e) {}
        // Clearing tts lets a later init build a fresh engine, which gets the progress listener on
        // its first say; until then say and canSpeak treat speech as unavailable.
        tts = null; ready = false; listenerSet = false; tone = null;
    }
}
