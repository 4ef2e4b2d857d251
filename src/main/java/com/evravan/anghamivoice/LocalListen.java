/*
 * Records a short window from the phone mic and transcribes it on the device with Vosk, then hands
 * the text to a Done callback. once() first checks that the model is ready and stops SCO routing.
 * A background thread then loads the model, records 16 kHz mono PCM until a deadline, and feeds it
 * to the recognizer in 100 ms chunks. Every outcome, whether a missing model, empty text or any
 * Throwable, is posted to done through a main-looper Handler. The model, recognizer and
 * AudioRecord are created and freed within each call, so calls share no state.
 */
package com.evravan.anghamivoice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.vosk.Model;
import org.vosk.Recognizer;

// Local (offline) speech recognition using Vosk. Records a short window from the phone
// mic and transcribes it on the device.
public class LocalListen {

    /**
     * Both methods are only ever called on the main thread, because LocalListen posts every result
     * through a Handler on the main looper.
     */
    public interface Done { void onText(String text); void onFail(String reason); }

    /**
     * Used for both the AudioRecord and the Recognizer, so the samples fed in match the rate the
     * recognizer is given.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int SECONDS = 5;

    public static boolean available(Context c) { return ModelStore.ready(c); }

    // Capture ~5 s from the phone mic, then resolve the best transcription.
    public static void once(final Context c, final Done done) {
        once(c, SECONDS, done);
    }

    // Capture ~seconds from the phone mic, then resolve the best transcription.
    public static void once(final Context c, final int seconds, final Done done) {
        final Handler h = new Handler(Looper.getMainLooper());
        if (!available(c)) {
            h.post(new Runnable() { public void run() {
                done.onFail(c.getString(R.string.local_need_model));
            }});
            return;
        }
        AudioRoute.stopSco(c);
        new Thread(new Runnable() {
            public void run() {
                Model model = null;
                Recognizer rec = null;
                AudioRecord rec_ar = null;
                try {
                    model = new Model(ModelStore.dir(c).getAbsolutePath());
                    rec = new Recognizer(model, (float) SAMPLE_RATE);

                    int min = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    // 25600 bytes of 16-bit mono is 12800 samples, which is 800 ms at 16000 Hz;
                    // the larger of this and the platform minimum is used.
                    int bufSize = Math.max(min, 25600); // >=800ms
                    rec_ar = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, bufSize);
                    // Pin capture to the phone mic and learn what the OS actually routed to.
                    rec_ar.setPreferredDevice(AudioRoute.phoneMic(c));
                    rec_ar.startRecording();
                    AudioRoute.noteRouted(rec_ar.getRoutedDevice());

                    // 16000 / 10 = 1600 shorts per read.
                    short[] buf = new short[SAMPLE_RATE / 10]; // 100ms of mono
                    // Casting to long before multiplying keeps a large seconds value from
                    // overflowing int arithmetic.
                    long end = System.currentTimeMillis() + (long) seconds * 1000L;
                    while (System.currentTimeMillis() < end) {
                        // A negative n (an error code) or zero is skipped, and the loop keeps
                        // reading until the deadline passes.
                        int n = rec_ar.read(buf, 0, buf.length);
                        if (n > 0) rec.acceptWaveForm(buf, n);
                    }
                    final String text = extract(rec.getFinalResult());
                    h.post(new Runnable() { public void run() {
                        // Null, empty and whitespace-only results are all reported as a failure
                        // rather than passed to onText.
                        if (text == null || text.trim().isEmpty()) done.onFail(c.getString(R.string.local_nothing));
                        else done.onText(text);
                    }});
                } catch (Throwable t) {
                    // Any Throwable lands here, including failures loading the model or building
                    // or starting the AudioRecord.
                    h.post(new Runnable() { public void run() {
                        done.onFail(c.getString(R.string.local_failed));
                    }});
                } finally {
                    // Each release has its own try, so a failure in one still lets the others run;
                    // the recognizer is closed before the model it was built from.
                    try { if (rec_ar != null) rec_ar.stop(); } catch (Throwable ignored) { }
                    try { if (rec_ar != null) rec_ar.release(); } catch (Throwable ignored) { }
                    try { if (rec != null) rec.close(); } catch (Throwable ignored) { }
                    try { if (model != null) model.close(); } catch (Throwable ignored) { }
                }
            }
        }, "local-listen").start();
    }

    // Pull the "text" field out of a Vosk result JSON: {"text":"..."}
    static String extract(String json) {
        if (json == null) return "";
        // Example: for {"text" : "hi"}, the search for the opening quote starts at i+6, just past
        // the key. a lands on the value's opening quote, b on the next quote, and the result is
        // hi. A null input, a missing key or an unmatched quote gives "".
        int i = json.indexOf("\"text\"");
        if (i < 0) return "";
        int a = json.indexOf('"', i + 6);
        int b = a < 0 ? -1 : json.indexOf('"', a + 1);
        if (a < 0 || b < 0) return "";
        return json.substring(a + 1, b);
    }
}
