/*
 * Runs a foreground microphone service that listens all the time with an offline recognizer for a
 * short wake phrase, then captures one spoken command and acts on it. A thread named wake-loop
 * reads 100 ms PCM frames and gates them with a voice-activity detector and a small pre-roll
 * buffer. It feeds speech to the active recognizer, and a wake match sets micPaused so the loop
 * lets go of the microphone until resumeWake clears it. Parsed commands do their lookups on
 * short-lived worker threads, then post to the main handler to notify, speak and resume. Yes/no
 * prompts keep pending runnables and a timeout on that same handler, and public static volatile
 * fields expose the latest action, heard text, failure time and problem.
 */
package com.evravan.anghamivoice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.util.Log;

import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

public class WakeService extends Service {

    /**
     * The recorder and both offline recognizers are built at this rate, mono 16-bit, so FRAME and
     * the buffer sizes all derive from it.
     */
    private static final int SAMPLE_RATE = 16000;

    /**
     * Result codes carried in Found.status. F_OK means there is something to act on (songs, an app
     * or an artist). The other three only choose the no-results, no-network or server-down message
     * in handleFound.
     */
    static final int F_OK = 0;

    static final int F_NONE = 1;

    static final int F_NET  = 2;

    /**
     * Set only when an endpoint answers with a status outside 200..299, which get and post report
     * as HttpStatusException.
     */
    static final int F_SERVER = 3;

    /**
     * Every call to alert overwrites this, so it always holds the text of the latest notification.
     * It is volatile because the loop thread, the worker threads and the main thread all write it.
     */
    public static volatile String lastAction  = "";
    /**
     * Wall-clock millis of the most recent failure: foreground start, opening the app, starting
     * speech recognition, or navigation.
     */
    public static volatile long   failedAt    = 0;
    /**
     * The trimmed transcript of the last command, stored before any custom-phrase substitution in
     * handleSaid.
     */
    public static volatile String lastHeard   = "";
    private static final long QUIET_AFTER_SONG_MS = 5 * 60_000L;
    /**
     * 16000 * 100 / 1000 = 1600 samples, which is one 100 ms frame per read and per recognizer
     * call.
     */
    private static final int  FRAME = SAMPLE_RATE * 100 / 1000;

    private static final String WAKE_GRAMMAR =
            "[\"أنغامي\", \"يا أنغامي\", \"شغل\", \"وقف\", \"التالي\", \"السابق\", \"[unk]\"]";

    /**
     * Three channels, created in makeChannels: a low-importance one for the persistent listening
     * notification, a high-importance one for alerts, and a default-importance one for parts
     * reminders with sound and vibration turned off.
     */
    private static final String CH_SERVICE = "wake_service";
    private static final String CH_ALERT   = "wake_alert";
    private static final String CH_PARTS   = "car_parts";
    /**
     * All alerts, song choices and song openings share ALERT_ID, so each one replaces the one
     * before it instead of stacking up.
     */
    private static final int NOTIF_ID = 101;
    private static final int ALERT_ID = 102;
    private static final int PARTS_ID = 104;
    /**
     * Minimum gap between parts reminders when nothing is overdue. maybeNoticeParts shortens it to
     * six hours once some part is overdue.
     */
    private static final long PARTS_NOTICE_EVERY_MS = 12 * 60 * 60_000L;
    /**
     * The search endpoint takes a POST with a JSON body of the form {"q": ...}. The artist
     * endpoint below takes a GET with a URL-encoded q parameter. The Java system property
     * anghami.worker, when set, gives another base address (a run points it at this machine).
     */
    private static final String WORKER_BASE =
            System.getProperty("anghami.worker", "https://search-worker.example");
    private static final String WORKER = WORKER_BASE + "/anghami/search";
    private static final String WORKER_ARTIST =
            WORKER_BASE + "/anghami/artist";

    /**
     * Delivered by the Stop action on the service notification. onStartCommand treats it as a
     * request to end the loop and stop the service.
     */
    public static final String ACTION_STOP = "com.example.anghamivoice.WAKE_STOP";
    public static final String ACTION_START = "com.example.anghamivoice.WAKE_START";

    /**
     * Set by the loop thread while it runs. onStartCommand checks it so that repeated start
     * commands do not launch a second loop thread.
     */
    public static volatile boolean running = false;

    /**
     * SpeechRecognizer, the confirmation flow, timeouts and command results all run on this
     * main-thread handler. Timeouts are removed and re-posted on it so at most one of each is
     * pending.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Thread worker;
    /**
     * stop ends the loop. micPaused is set by onWake and cleared by resumeWake. quietUntil is an
     * elapsedRealtime deadline before which ListenGate may keep the microphone closed.
     */
    private volatile boolean stop = false;
    private volatile boolean micPaused = false;
    private volatile long quietUntil = 0;
    /**
     * elapsedRealtime of the last parts check. Only the loop thread touches it, which limits
     * maybeNoticeParts to about once a minute.
     */
    private long lastPartsTick = 0;
    private PowerManager.WakeLock wakeLock;
    private long renewWakeLockAt = 0;
    /**
     * The lock is taken with a 60-minute timeout and renewed after 50 minutes. The 10-minute
     * margin keeps it from lapsing between renewals during a long session.
     */
    private static final long WAKELOCK_MS = 60 * 60_000L;
    private static final long WAKELOCK_RENEW_MS = 50 * 60_000L;

    /**
     * audio, model and the recognizers are created and used on the loop thread and freed in
     * release. musicRec is built lazily while music plays, and activeRec points to whichever
     * recognizer currently receives frames.
     */
    private AudioRecord audio;
    private Model model;
    private Recognizer recognizer;
    private Recognizer musicRec;
    private boolean musicMode = false;
    private Recognizer activeRec;
    private final Vad vad = new Vad();

    /**
     * Built lazily on the main thread by listenForName and reused for every wake. It is cancelled
     * in resumeWake and destroyed in release.
     */
    private SpeechRecognizer nameRec;

    private Library library;
    private Stats stats;
    private Taste taste;
    private Places places;
    private Trips trips;
    private Car car;

    /**
     * State of the yes/no flow. confirming blocks new wakes, pendingAction and pendingNo are the
     * runnables for each answer, and lastPrompt and confirmRetries allow exactly one re-ask.
     */
    private SpeechRecognizer confirmRec;
    private boolean confirming = false;
    private Runnable pendingAction;
    private Runnable pendingNo;
    private String lastPrompt = "";
    private int confirmRetries = 0;
    /**
     * recording mirrors whether the AudioRecord is started, so stop and start are only called on
     * transitions. quietSince stamps when a quiet stretch began, for stats.
     */
    private boolean recording = false;
    private long quietSince = 0;
    /**
     * Counts consecutive failed reads. The loop gives up after more than 200 and resets the count
     * on any good read.
     */
    private int readErrors = 0;
    /**
     * Cache for musicPlaying so AudioManager is queried at most every 1.5 s.
     */
    private long lastMusicCheck = 0;
    private boolean lastMusicState = false;

    /**
     * While text-to-speech is talking this returns false, so the service's own voice never
     * switches it into music mode; that early return leaves the cache alone. Otherwise a cached
     * answer younger than 1500 ms is reused, and the non-zero check forces a real query the first
     * time. For example, a query at 1000 ms is reused at 2000 ms and refreshed at 2600 ms. A
     * failing AudioManager counts as no music.
     */
    private boolean musicPlaying() {
        if (Speak.speaking()) return false;
        long now = SystemClock.elapsedRealtime();
        if (now - lastMusicCheck < 1500 && lastMusicCheck != 0) return lastMusicState;
        lastMusicCheck = now;
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            lastMusicState = am != null && am.isMusicActive();
        } catch (Exception e) { lastMusicState = false; }
        return lastMusicState;
    }

    /**
     * Tolerates a null or already stopped recorder so the loop can call this on any transition
     * without its own checks.
     */
    private void safeStopRecording() {
        try { if (audio != null) audio.stop(); } catch (Exception ignored) { }
    }

    /**
     * If the last recorded route went over Bluetooth, SCO is stopped first so the phone microphone
     * can be preferred again. The actual routed device is then noted, so the next routedBluetooth
     * check reflects this start. Failures are swallowed, and the caller marks recording true
     * regardless.
     */
    private void safeStartRecording() {
        try {
            if (audio == null) return;
            if (AudioRoute.routedBluetooth()) AudioRoute.stopSco(this);
            audio.setPreferredDevice(AudioRoute.phoneMic(this));
            audio.startRecording();
            AudioRoute.noteRouted(audio.getRoutedDevice());
        } catch (Exception ignored) { }
    }

    /**
     * Called only when the music state flips. In music mode it builds, once, a second recognizer
     * on the shared model limited to a short phrase list. If that cannot be built it keeps the
     * full recognizer. reset drops any half-decoded words so speech heard before the switch does
     * not leak into the new recognizer, and any error falls back to the full recognizer.
     */
    private void switchRecognizer() {
        try {
            if (musicMode) {
                if (musicRec == null && model != null) {
                    try {
                        musicRec = new Recognizer(model, SAMPLE_RATE,
                                "[\"أنغامي\", \"يا أنغامي\", \"شغل\", \"وقف\", "
                                + "\"التالي\", \"السابق\", \"[unk]\"]");
                    } catch (Throwable t) { musicRec = null; }
                }
                activeRec = musicRec != null ? musicRec : recognizer;
            } else {
                activeRec = recognizer;
            }
            if (activeRec != null) activeRec.reset();
        } catch (Exception ignored) { activeRec = recognizer; }
    }
    /**
     * lastWakeAt drives the 4-second debounce in onWake. nameFailures counts failures within one
     * wake; onWake resets it, and NameListener.onError uses it to choose between retry and
     * message.
     */
    private long lastWakeAt = 0;
    private int nameFailures = 0;

    /**
     * Posted 60 s after each successful start command. It shows the wake_nag alert only if no wake
     * has ever been heard, the service has started at least three times, and the nag was never
     * shown. The nagged flag makes it a one-time message: on a third start with no wake within the
     * minute it fires, and never again after that.
     */
    private final Runnable nagCheck = new Runnable() {
        @Override public void run() {
            try {
                android.content.SharedPreferences p = getSharedPreferences("anghami_voice_wake", 0);
                boolean heard = p.getBoolean("heard", false);
                boolean nagged = p.getBoolean("nagged", false);
                int starts = p.getInt("starts", 0);
                if (!heard && !nagged && starts >= 3) {
                    alert(getString(R.string.wake_nag));
                    p.edit().putBoolean("nagged", true).apply();
                }
            } catch (Exception ignored) { }
        }
    };
    /**
     * Watchdog for the command phase: if no transcript or error arrives in time (12 s for local
     * listening, 10 s for the system recognizer), the wake loop resumes.
     */
    private final Runnable nameTimeout = new Runnable() {
        @Override public void run() { resumeWake(); }
    };

    /**
     * Posted for 8 s whenever a confirmation starts listening. If it fires, the pending action is
     * dropped as if the user said no.
     */
    private final Runnable confirmTimeout = new Runnable() {
        @Override public void run() { cancelPending(); }
    };

    /**
     * The stores are built before any command can run, and channels exist before the first notify.
     * The wake pairs saved in the stats preferences are loaded into Arabic here, ahead of any wake
     * matching.
     */
    @Override public void onCreate() {
        super.onCreate();
        library = new Library(this);
        stats = new Stats(this);
        taste = new Taste(this);
        places = new Places(this);
        trips = new Trips(this);
        car = new Car(this);
        Arabic.loadPairs(getSharedPreferences("anghami_voice_stats", 0)
                .getString("wake_pairs", ""));
        makeChannels();
        Speak.init(this);
    }
    /**
     * The stop action sets stop, which ends the loop at its next check, and returns NOT_STICKY so
     * the system does not restart the service. Otherwise the service must become foreground before
     * opening the microphone. On API 29 and up it declares the microphone type, and any failure
     * there is reported and stops the service.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stop = true;
            stopSelf();
            return START_NOT_STICKY;
        }
        android.app.Notification n = serviceNotification(getString(R.string.wake_listening));
        try {
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIF_ID, n,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Throwable t) {
            failedAt = System.currentTimeMillis();
            lastProblem = getString(R.string.need_mic_permission);
            lastAction = lastProblem; alert(lastAction); Speak.say(lastAction);
            stop = true;
            stopSelf();
            return START_NOT_STICKY;
        }
        // Checked here as well as in listenLoop so a missing model stops the service before the
        // start counter and the nag timer are touched.
        if (!ModelStore.ready(this)) {
            alert(getString(R.string.wake_no_model));
            stop = true;
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // The start count only grows on starts that got past the foreground and model checks,
            // so the nag counts real listening sessions. Removing the callback first keeps a
            // single pending nag however many times the service is started.
            android.content.SharedPreferences p = getSharedPreferences("anghami_voice_wake", 0);
            p.edit().putInt("starts", p.getInt("starts", 0) + 1).apply();
            main.removeCallbacks(nagCheck);
            main.postDelayed(nagCheck, 60000);
        } catch (Exception ignored) { }
        // lastProblem and stop are cleared only when a fresh loop is launched. START_STICKY asks
        // the system to recreate the service if its process is killed.
        if (!running) {
            // Set here, not only when the loop starts, so a second start before then adds no loop.
            lastProblem = ""; stop = false; running = true;
            worker = new Thread(new Runnable() {
                @Override public void run() { listenLoop(); }
            }, "wake-loop");
            worker.start();
        }
        return START_STICKY;
    }

    /**
     * Runs on the wake-loop thread for the whole session. The model is loaded here rather than in
     * onStartCommand so the main thread stays free while it loads from disk.
     */
    private void listenLoop() {
        running = true;
        if (!ModelStore.ready(this)) {
            failedAt = System.currentTimeMillis();
            lastProblem = getString(R.string.drive_need_model);
            lastAction = lastProblem; alert(lastAction); Speak.say(lastAction);
            stopSelf(); running = false; return;
        }
        try {
            // The model directory comes from ModelStore. The full recognizer is built without a
            // grammar and handles everything unless music mode selects musicRec.
            org.vosk.LibVosk.setLogLevel(org.vosk.LogLevel.WARNINGS);
            model = new Model(ModelStore.dir(this).getAbsolutePath());
            recognizer = new Recognizer(model, (float) SAMPLE_RATE);
            activeRec = recognizer;
            stats.sessionStarted(Stats.batteryLevel(this));

            // A partial lock keeps the CPU running while the screen is off, because reading and
            // decoding audio must continue. It is released during quiet stretches and taken again
            // when recording resumes.
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "anghami:listen");
            wakeLock.acquire(WAKELOCK_MS);
            renewWakeLockAt = SystemClock.elapsedRealtime() + WAKELOCK_RENEW_MS;

            // SCO is stopped before the recorder exists so it opens on the phone microphone rather
            // than a headset link.
            AudioRoute.stopSco(this);
            // getMinBufferSize returns bytes, so FRAME * 8 = 12800 bytes, or 6400 16-bit samples,
            // about 0.4 s of audio. The larger of the two values becomes the recorder's buffer.
            int buf = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
                    FRAME * 8);
            audio = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, buf);
            audio.setPreferredDevice(AudioRoute.phoneMic(this));
            audio.startRecording();
            AudioRoute.noteRouted(audio.getRoutedDevice());
            // If the platform still routed the recording over Bluetooth, it is restarted once
            // after stopping SCO; safeStartRecording prefers the phone microphone again.
            if (AudioRoute.routedBluetooth()) {
                safeStopRecording();
                AudioRoute.stopSco(this);
                safeStartRecording();
            }
            recording = true;

            // pcm is reused for every read, so the pre-roll stores copies. The deque holds at most
            // five frames, that is 500 ms.
            short[] pcm = new short[FRAME];
            // Frames heard before speech starts, replayed so the word onset isn't lost.
            final Deque<short[]> preRoll = new ArrayDeque<short[]>();
            // Each pass runs the same steps in order: renew the wake lock, honour micPaused,
            // honour the quiet gate, resume recording if it was stopped, update music mode, read
            // one frame, then pass it to the voice-activity detector.
            while (!stop) {
                long nowMs = SystemClock.elapsedRealtime();
                // Renewal happens only while recording, since quiet stretches release the lock and
                // re-acquire it with a fresh deadline on resume.
                if (nowMs > renewWakeLockAt && recording) {
                    if (wakeLock.isHeld()) wakeLock.release();
                    wakeLock.acquire(WAKELOCK_MS);
                    renewWakeLockAt = nowMs + WAKELOCK_RENEW_MS;
                }
                // After a wake, the recorder is stopped so the command recognizer can take the
                // microphone. The pre-roll is cleared so audio from before the pause is never
                // replayed into the wake recognizer afterwards. A 60 ms sleep keeps the wait cheap
                // while resumeWake is pending.
                if (micPaused) {
                    if (recording) { safeStopRecording(); recording = false; }
                    preRoll.clear();
                    Thread.sleep(60);
                    continue;
                }
                // ListenGate.quiet decides from the speaking flag, the current time and
                // quietUntil. On entering quiet, recording stops, the wake lock is released and
                // quietSince is stamped; that happens only on the transition, because recording is
                // false on later passes.
                if (ListenGate.quiet(Speak.speaking(), SystemClock.elapsedRealtime(),
                        quietUntil)) {
                    preRoll.clear();
                    if (recording) { safeStopRecording(); recording = false;
                        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                        quietSince = SystemClock.elapsedRealtime(); }
                    Thread.sleep(120);
                    continue;
                }
                // First frame after a pause or quiet stretch: restart recording, take the lock
                // again with a fresh renewal deadline, and report the length of the quiet stretch
                // to stats only if one was stamped.
                if (!recording) {
                    safeStartRecording(); recording = true;
                    if (wakeLock != null && !wakeLock.isHeld()) { wakeLock.acquire(WAKELOCK_MS);
                    renewWakeLockAt = SystemClock.elapsedRealtime() + WAKELOCK_RENEW_MS; }
                    if (quietSince > 0) { stats.quietEnded(
                            SystemClock.elapsedRealtime() - quietSince); quietSince = 0; }
                }
                // A change in music state swaps recognizers before this frame is read, so the
                // whole frame goes to the recognizer that matches the current state.
                boolean music = musicPlaying();
                if (music != musicMode) { musicMode = music; switchRecognizer(); }
                int read;
                // A thrown read counts as a failure just like a zero or negative count. After more
                // than 200 failures in a row, each followed by a 50 ms sleep (over 10 s in all),
                // the loop alerts and breaks out, and the finally block frees everything.
                try { read = audio.read(pcm, 0, FRAME); } catch (Exception e) { read = -1; }
                if (read <= 0) {
                    readErrors++;
                    if (readErrors > 200) {
                        alert(getString(R.string.wake_error, "الميكروفون مش بيرد"));
                        break;
                    }
                    Thread.sleep(50);
                    continue;
                }
                readErrors = 0;
                // The frame's RMS energy drives the detector. While it reports speech, the
                // buffered frames are replayed oldest first and then the current frame, so the
                // recognizer hears the start of the word.
                double energy = Vad.rms(pcm, read);
                if (vad.feed(energy)) {
                    while (!preRoll.isEmpty()) {
                        short[] early = preRoll.removeFirst();
                        feed(early, early.length);
                    }
                    feed(pcm, read);
                } else {
                    // While the detector reports silence, the oldest frame is dropped once five
                    // are held. A short read is stored at its real length, since copyOf trims to
                    // read.
                    if (preRoll.size() >= 5) preRoll.removeFirst();
                    preRoll.addLast(Arrays.copyOf(pcm, read));
                    // Silent time is also when the parts reminder is checked, at most once a
                    // minute, so the check never delays frames that hold speech.
                    if (SystemClock.elapsedRealtime() - lastPartsTick > 60_000L) {
                        lastPartsTick = SystemClock.elapsedRealtime();
                        maybeNoticeParts();
                    }
                }
            }
        } catch (Throwable t) {
            Log.w("WakeService", "loop stopped", t);
            alert(getString(R.string.wake_error, String.valueOf(t.getMessage())));
        } finally {
            release();
            running = false;
            stats.sessionStopped(Stats.batteryLevel(this));
        }
    }

    /**
     * Falls back to the full recognizer if activeRec is null. Decode time is added to stats for
     * every frame, and only a finished utterance (acceptWaveForm returning true) is passed on as a
     * final result.
     */
    private void feed(short[] pcm, int len) {
        try {
            Recognizer rec = activeRec != null ? activeRec : recognizer;
            long t = SystemClock.elapsedRealtime();
            boolean done = rec.acceptWaveForm(pcm, len);
            stats.addDecodeMs(SystemClock.elapsedRealtime() - t);
            if (done) onText(rec.getResult());
        } catch (Exception ignored) { }
    }

    /**
     * Final results arrive as JSON with a text field. Empty text is ignored, and anything else is
     * checked against the wake phrase list.
     */
    private void onText(String json) {
        try {
            JSONObject o = new JSONObject(json);
            String text = o.optString("text", "");
            if (text.isEmpty()) return;
            if (isWakePhrase(text)) onWake(text);
        } catch (Exception ignored) { }
    }

    static boolean isWakePhrase(String text) { return WakeWord.matches(text); }
    private boolean busyWithConfirm() { return confirming; }
    /**
     * An open-the-app phrase is handled at once, ahead of the confirmation and debounce checks,
     * and it never pauses the microphone. Other wakes are ignored while a yes/no question is open,
     * and a 4000 ms debounce applies: a wake at 10000 ms drops one at 12500 ms but accepts one at
     * 14000 ms.
     */
    private void onWake(String text) {
        if (CommandParser.appOpenPhrase(text)) {
            boolean ok = Actions.openApp(this, "com.anghami");
            if (!ok) failedAt = System.currentTimeMillis();
            alert(getString(ok ? R.string.cmd_open_app : R.string.cmd_open_app_failed,
                    getString(R.string.app_anghami)));
            if (ok) Speak.say(getString(R.string.cmd_open_app_generic));
            return;
        }
        if (busyWithConfirm()) return;
        long now = SystemClock.elapsedRealtime();
        if (now - lastWakeAt < 4000) return;
        lastWakeAt = now;
        stats.wakeFired();
        // Remembers that a wake has ever been heard, which permanently turns off the nag check.
        try { getSharedPreferences("anghami_voice_wake", 0).edit()
                .putBoolean("heard", true).apply(); } catch (Exception ignored) { }
        // The pause must be set before listenForName is posted, so the loop releases the recorder
        // before the system recognizer asks for the microphone. vad.reset clears detector state
        // left from the wake phrase.
        micPaused = true;
        vad.reset();
        nameFailures = 0;

        try {
            android.os.Vibrator vib = (android.os.Vibrator)
                    getSystemService(VIBRATOR_SERVICE);
            if (vib != null) vib.vibrate(60);
        } catch (Exception ignored) { }

        updateServiceNotification(getString(R.string.wake_heard));
        alert(getString(R.string.wake_heard));
        // Posted to the main handler because SpeechRecognizer must be created and driven from the
        // main thread.
        main.post(new Runnable() { @Override public void run() { listenForName(false); } });
    }

    /**
     * The first try uses LocalListen when it is available, guarded by a 12 s watchdog. A local
     * failure retries through the system recognizer with preferOffline true, so that retry never
     * goes back to LocalListen. A success on either path reaches handleSaid on the main thread.
     */
    private void listenForName(boolean preferOffline) {
        if (!preferOffline && LocalListen.available(this)) {
            main.removeCallbacks(nameTimeout);
            main.postDelayed(nameTimeout, 12_000);
            LocalListen.once(this, 5, new LocalListen.Done() {
                @Override public void onText(final String text) {
                    main.removeCallbacks(nameTimeout);
                    main.post(new Runnable() { @Override public void run() { handleSaid(text); } });
                }
                @Override public void onFail(final String reason) {
                    main.removeCallbacks(nameTimeout);
                    main.post(new Runnable() { @Override public void run() {
                        listenForName(true); } });
                }
            });
            return;
        }
        // Without any system recognition service the wake ends with a message, and the loop
        // resumes at once.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            alert(getString(R.string.no_speech_service));
            resumeWake();
            return;
        }
        if (nameRec == null) {
            nameRec = SpeechRecognizer.createSpeechRecognizer(this);
            nameRec.setRecognitionListener(new NameListener());
        }
        // Free-form Egyptian Arabic, up to three hypotheses and no partial results. The offline
        // preference is added only on retries after a local or network failure.
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG");
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ar-EG");
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        if (preferOffline) i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        Diag.usedGoogle();
        // SCO is stopped again because the name phase must record from the phone microphone too.
        // The 10 s watchdog starts only once startListening has not thrown.
        AudioRoute.stopSco(this);
        try {
            nameRec.startListening(i);
            main.removeCallbacks(nameTimeout);
            main.postDelayed(nameTimeout, 10_000);
        } catch (Exception e) {
            failedAt = System.currentTimeMillis();
            alert(getString(R.string.cmd_speech_failed));
            resumeWake();
        }
    }

    /**
     * Only results and errors matter here. Each one first cancels the name watchdog so it cannot
     * resume the loop a second time.
     */
    private class NameListener implements RecognitionListener {
        @Override public void onReadyForSpeech(Bundle p) { }
        @Override public void onBeginningOfSpeech() { }
        @Override public void onRmsChanged(float v) { }
        @Override public void onBufferReceived(byte[] b) { }
        @Override public void onEndOfSpeech() { }
        @Override public void onEvent(int t, Bundle p) { }
        @Override public void onPartialResults(Bundle p) { }

        /**
         * The first and best hypothesis is taken. An empty or missing list is treated as unclear
         * speech and resumes the wake loop.
         */
        @Override public void onResults(Bundle results) {
            main.removeCallbacks(nameTimeout);
            ArrayList<String> list =
                    results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (list == null || list.isEmpty()) {
                alert(getString(R.string.cmd_speech_unclear));
                resumeWake();
                return;
            }
            Diag.ok();
            handleSaid(list.get(0));
        }

        /**
         * nameFailures counts across retries of one wake. The first network error retries with an
         * offline preference and returns without resuming, because the retry is still listening. A
         * second network error shows the no-network message. Audio, server and client errors show
         * unclear the first time and a background failure from the second. Every path that does
         * not retry ends in resumeWake.
         */
        @Override public void onError(int error) {
            main.removeCallbacks(nameTimeout);
            nameFailures++;
            switch (error) {
                case SpeechRecognizer.ERROR_NETWORK:
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    if (nameFailures == 1) {
                        main.post(new Runnable() { @Override public void run() {
                            listenForName(true); } });
                        return;
                    }
                    alert(getString(R.string.cmd_speech_no_net));
                    break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    alert(getString(R.string.cmd_speech_unclear));
                    break;
                case SpeechRecognizer.ERROR_AUDIO:
                case SpeechRecognizer.ERROR_SERVER:
                case SpeechRecognizer.ERROR_CLIENT:
                    if (nameFailures >= 2) {
                        alert(getString(R.string.cmd_speech_background_failed));
                    } else alert(getString(R.string.cmd_speech_unclear));
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    alert(getString(R.string.cmd_speech_unclear));
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    alert(getString(R.string.mic_permission));
                    break;
                default:
                    alert(getString(R.string.cmd_speech_unclear));
            }
            resumeWake();
        }
    }

    /**
     * A null or blank transcript ends the wake. A saved custom phrase replaces the whole text
     * before parsing. Text that splits into several segments runs as a sequence, otherwise one
     * command is parsed and dispatched.
     */
    private void handleSaid(String text) {
        String said = text == null ? "" : text.trim();
        if (said.isEmpty()) {
            alert(getString(R.string.cmd_speech_unclear));
            resumeWake();
            return;
        }
        lastHeard = said;
        updateServiceNotification(getString(R.string.searching) + " «" + said + "»");
        String custom = places.findCustom(said);
        if (!custom.isEmpty()) said = custom;
        final List<String> seq = CommandParser.segments(said);
        if (seq.size() > 1) { runSequence(seq); return; }

        final CommandParser.Cmd cmd = CommandParser.parse(said);
        // type 1 is a song search, 42 an artist page; both search
        if (cmd.type == CommandParser.SONG || cmd.type == CommandParser.ARTIST) {
            runSearch(cmd);
        } else {
            handleCommand(cmd);
        }
    }

    /**
     * Each part runs 2200 ms after the one before it, so three parts start at 0, 2200 and 4400 ms.
     * Each is parsed on its own, and each handler calls resumeWake when it finishes.
     */
    private void runSequence(final List<String> seq) {
        for (int i = 0; i < seq.size(); i++) {
            final String part = seq.get(i);
            main.postDelayed(new Runnable() {
                @Override public void run() {
                    CommandParser.Cmd c = CommandParser.parse(part);
                    if (c.type == CommandParser.SONG || c.type == CommandParser.ARTIST) runSearch(c);
                    else handleCommand(c);
                }
            }, i * 2200L);
        }
    }

    /**
     * Runs on its own thread because both lookups can hit the network. An artist request that
     * yields no artist id falls back to a song search. If that search looks like an artist name
     * (see artistish), the artist page of the top result's artist replaces the songs when one is
     * found. The result is handled on the main thread.
     */
    private void runSearch(final CommandParser.Cmd cmd) {
        new Thread(new Runnable() { @Override public void run() {
            Found f = null;
            // type 42 asks for an artist page
            if (cmd.type == CommandParser.ARTIST) f = findArtist(cmd.text);
            if (f == null || f.artistId == null) {
                f = find(cmd.text);
                boolean artistLean = f.songs != null && !f.songs.isEmpty()
                        && artistish(cmd.text, f.songs);
                if (artistLean) {
                    String chosen = f.songs.get(0).artist;
                    Found af = findArtist(chosen);
                    if (af.artistId != null) f = af;
                }
            }
            final Found r = f;
            main.post(new Runnable() { @Override public void run() { handleFound(r); } });
        } }, "wake-search").start();
    }

    /**
     * The three-argument form starts a two-way question with one allowed re-ask. The two-argument
     * form has no no-runnable, so anything but a clear yes cancels.
     */
    private void askConfirm(String question, Runnable yes, Runnable no) {
        lastPrompt = question; confirmRetries = 0; pendingNo = no; askConfirmNow(question, yes);
    }
    private void askConfirm(String question, Runnable yes) {
        lastPrompt = question; pendingNo = null; askConfirmNow(question, yes);
    }
    /**
     * Without voice output the question cannot be asked, so the action is dropped quietly and the
     * wake resumes. Otherwise the pending runnable and the confirming flag are set first, so
     * onWake ignores wakes from here on. If neither recognizer exists the prompt is cancelled at
     * once. Listening starts 400 ms after the spoken question ends, so the reply is recorded only
     * after the prompt has finished playing.
     */
    private void askConfirmNow(final String question, final Runnable yes) {
        if (!Speak.canSpeak()) {
            alert(getString(R.string.confirm_no_voice));
            confirming = false; pendingAction = null; pendingNo = null;
            resumeWake();
            return;
        }
        pendingAction = yes;
        confirming = true;
        alert(question);
        if (!SpeechRecognizer.isRecognitionAvailable(this) && !LocalListen.available(this)) {
            cancelPending();
            return;
        }
        if (confirmRec == null) {
            confirmRec = SpeechRecognizer.createSpeechRecognizer(this);
            confirmRec.setRecognitionListener(new ConfirmListener());
        }
        Speak.say(question, new Runnable() { @Override public void run() {
            main.postDelayed(new Runnable() { @Override public void run() {
                startConfirmListening(); } }, 400);
        } });
    }
    /**
     * The guard drops a start that arrives after a timeout or cancel already closed the question.
     * If Diag reports the system recognizer as broken and a local one exists, LocalListen is used
     * with the same 8 s timeout, and a local failure counts as no.
     */
    private void startConfirmListening() {
        if (!confirming) return;
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG");
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        AudioRoute.stopSco(this);
        if (Diag.googleBroken() && LocalListen.available(this)) {
            main.removeCallbacks(confirmTimeout);
            main.postDelayed(confirmTimeout, 8000);
            LocalListen.once(this, 3, new LocalListen.Done() {
                @Override public void onText(final String text) {
                    main.removeCallbacks(confirmTimeout);
                    main.post(new Runnable() { @Override public void run() {
                        handleConfirmSaid(text); } });
                }
                @Override public void onFail(final String reason) {
                    main.removeCallbacks(confirmTimeout);
                    main.post(new Runnable() { @Override public void run() {
                        cancelPending(); } });
                }
            });
            return;
        }
        Diag.usedGoogle();
        try {
            confirmRec.startListening(i);
            main.removeCallbacks(confirmTimeout);
            main.postDelayed(confirmTimeout, 8000);
        } catch (Exception e) { cancelPending(); }
    }

    /**
     * The single exit for an unanswered or refused question. It clears all pending state, stops
     * the recognizer, says the action was cancelled and resumes the wake loop.
     */
    private void cancelPending() {
        main.removeCallbacks(confirmTimeout);
        confirming = false; pendingAction = null; pendingNo = null;
        try { if (confirmRec != null) confirmRec.cancel(); } catch (Exception ignored) { }
        alert(getString(R.string.confirm_cancelled));
        Speak.say(getString(R.string.confirm_cancelled));
        resumeWake();
    }

    private static boolean isYes(String s) { return YesNo.isYes(s); }
    private static boolean isNo(String s) { return YesNo.isNo(s); }

    /**
     * With a no-runnable set, ConfirmGate.read gives NO or YES; any other value means
     * unclear. The state is cleared before the chosen runnable runs, so a runnable that asks a new
     * question starts from clean fields.
     */
    private void handleConfirmSaid(String said) {
        if (pendingNo != null) {
            int c = ConfirmGate.read(said, true, isYes(said), isNo(said));
            if (c == ConfirmGate.NO) {
                Runnable no = pendingNo;
                pendingAction = null; pendingNo = null; confirming = false; no.run(); return;
            } else if (c == ConfirmGate.YES) {
                Runnable yes = pendingAction;
                pendingAction = null; pendingNo = null; confirming = false; yes.run(); return;
            } else {
                if (confirmRetries < 1) {
                    confirmRetries++;
                    final String again = lastPrompt; final Runnable yes = pendingAction;
                    final Runnable no = pendingNo;
                    main.postDelayed(new Runnable() { @Override public void run() {
                        pendingNo = no;
                        askConfirmNow(again, yes);
                    } }, 400);
                    return;
                }
                cancelPending(); return;
            }
        }
        // The one-answer form accepts only a clear yes. A no, an unclear reply or an empty string
        // cancels, so "maybe" ends the same way as "no".
        if (isNo(said)) { cancelPending(); return; }
        if (!isYes(said)) { cancelPending(); return; }
        confirming = false;
        Runnable a = pendingAction; pendingAction = null;
        if (a != null) a.run();
    }

    /**
     * Cancelling the command recognizer frees the microphone before the loop restarts recording,
     * which happens within about 60 ms of micPaused clearing. Resetting the detector prevents
     * speech heard before the pause from counting toward the next utterance.
     */
    private void resumeWake() {
        if (nameRec != null) { try { nameRec.cancel(); } catch (Exception ignored) { } }
        micPaused = false;
        vad.reset();
        updateServiceNotification(getString(R.string.wake_listening));
    }

    /**
     * Lets find tell a server-side failure (F_SERVER) apart from connection or parsing errors
     * (F_NET).
     */
    private static class HttpStatusException extends Exception {
        HttpStatusException(String m) { super(m); }
    }
    /**
     * Tries sources in a fixed order and returns on the first hit: a matching installed app, then
     * the local library, then, when offline, a loose local match. Offline with no loose match
     * gives F_NET. Online, remote results are ranked by taste and the query is kept for the
     * vagueness check. A remote failure falls back to a loose local match, which turns the status
     * back to F_OK if any song is found. On the local paths query stays empty.
     */
    private Found find(String query) {
        Found f = new Found();
        Apps.App app = Apps.match(this, query);
        if (app != null) { f.app = app; return f; }
        List<Song> local = library.match(query);
        if (!local.isEmpty()) { f.songs = local; return f; }

        if (!online()) {
            List<Song> loose = library.matchLoose(query);
            f.status = loose.isEmpty() ? F_NET : F_OK;
            f.songs = loose;
            return f;
        }
        try {
            // The query is put into a JSON string by hand, and esc escapes backslashes and double
            // quotes so the body stays valid.
            String resp = post(WORKER, "{\"q\":\"" + esc(query) + "\"}");
            JSONObject o = new JSONObject(resp);
            o.optString("confidence", "low");
            JSONArray arr = o.optJSONArray("results");
            List<Song> out = new ArrayList<Song>();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject it = arr.optJSONObject(i);
                    if (it == null) continue;
                    out.add(new Song(it.optString("id"), it.optString("title"),
                            it.optString("artist"), it.optLong("plays")));
                }
            }
            // A successful reply with no usable items is F_NONE and skips the local fallback
            // below.
            if (out.isEmpty()) { f.status = F_NONE; return f; }
            f.songs = taste.rank(out); f.query = query;
            return f;
        } catch (HttpStatusException e) {
            f.status = F_SERVER;
        } catch (Exception e) {
            f.status = F_NET;
        }
        List<Song> loose = library.matchLoose(query);
        if (!loose.isEmpty()) {
            f.status = F_OK; f.songs = loose;
        }
        return f;
    }

    /**
     * Joins the names with " · ", so ["a", "b"] becomes "a · b". An empty list gives "".
     */
    private static String join(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Returns true only if the first song's artist is non-empty, the first min(3, size) songs all
     * have exactly that artist string, and every query token appears among the artist's tokens.
     * For example, query tokens [x, y] against artist tokens [x, y, z] with three songs by that
     * artist gives true. If the second song has another artist, or the query has a token w that
     * the artist lacks, it gives false.
     */
    static boolean artistish(String query, List<Song> songs) {
        if (songs == null || songs.isEmpty()) return false;
        List<String> qt = Arabic.tokens(query);
        if (qt.isEmpty()) return false;
        String a = songs.get(0).artist == null ? "" : songs.get(0).artist;
        List<String> at = Arabic.tokens(a);
        if (at.isEmpty()) return false;
        int sample = Math.min(3, songs.size());
        for (int i = 0; i < sample; i++) {
            if (!a.equals(songs.get(i).artist)) return false;
        }
        for (String t : qt) if (!at.contains(t)) return false;
        return true;
    }

    /**
     * When connectivity cannot be determined it answers true, so find still tries the network and
     * relies on its fallback if the request fails.
     */
    private boolean online() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            android.net.NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception e) { return true; }
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Uses a 7 s connect timeout and a 9 s read timeout, and any status outside 200..299 throws
     * HttpStatusException. Lines are joined without separators, which is enough for a JSON body.
     * The connection is always disconnected.
     */
    private String get(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL(url).openConnection();
        c.setConnectTimeout(7000);
        c.setReadTimeout(9000);
        c.setRequestProperty("accept", "application/json");
        try {
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw new HttpStatusException("HTTP " + code);
            java.io.BufferedReader rd = new java.io.BufferedReader(
                    new java.io.InputStreamReader(c.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line; while ((line = rd.readLine()) != null) sb.append(line);
            rd.close(); return sb.toString();
        } finally { c.disconnect(); }
    }
    /**
     * Same timeouts, status rule and reading as get. The body is written as UTF-8 before the
     * status is read, since getResponseCode sends the request.
     */
    private String post(String url, String json) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(7000);
        c.setReadTimeout(9000);
        c.setDoOutput(true);
        c.setRequestProperty("content-type", "application/json; charset=utf-8");
        c.setRequestProperty("accept", "application/json");
        try {
            OutputStream os = c.getOutputStream();
            os.write(json.getBytes("UTF-8")); os.close();
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw new HttpStatusException("HTTP " + code);
            java.io.BufferedReader rd = new java.io.BufferedReader(
                    new java.io.InputStreamReader(c.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line; while ((line = rd.readLine()) != null) sb.append(line);
            rd.close(); return sb.toString();
        } finally { c.disconnect(); }
    }
    /**
     * artistId is set only when the reply says found and has a non-empty id. The display name
     * falls back to the query. Any failure leaves artistId null, so runSearch falls back to a song
     * search.
     */
    private Found findArtist(String name) {
        Found f = new Found();
        f.query = name;
        try {
            String resp = get(WORKER_ARTIST + "?q="
                    + java.net.URLEncoder.encode(name, "UTF-8"));
            JSONObject o = new JSONObject(resp);
            if (o.optBoolean("found", false)) {
                f.artistId = o.optString("id", "");
                f.artistName = o.optString("name", name);
                if (f.artistId.isEmpty()) f.artistId = null;
            }
        } catch (Exception e) { f.status = F_OK; }
        return f;
    }

    /**
     * Defaults to F_OK with an empty song list. handleFound checks the fields in this order:
     * artistId, app, status, songs.
     */
    static class Found {
        Apps.App app;
        List<Song> songs = new ArrayList<Song>();
        String query = "";
        int status = F_OK;
        String artistId;
        String artistName;
    }
    /**
     * An artist page or app opens directly. An artist also sets a 4 s quiet window, and each error
     * status only shows its message. With songs, a non-vague query opens the top result, and so
     * does a vague one that found exactly one song. Otherwise up to three choices go into a
     * notification. Every path ends in resumeWake.
     */
    private void handleFound(Found f) {
        if (f.artistId != null) {
            boolean ok = Actions.openArtist(this, f.artistId);
            String m = ok ? getString(R.string.cmd_open_artist, f.artistName)
                    : getString(R.string.anghami_missing);
            alert(m); if (ok) Speak.say(m);
            quietUntil = SystemClock.elapsedRealtime() + 4000;
            resumeWake();
            return;
        }
        if (f.app != null) {
            boolean ok = Actions.openApp(this, f.app.pkg);
            alert(ok ? getString(R.string.cmd_open_app, f.app.label)
                    : getString(R.string.cmd_open_app_failed, f.app.label));
            if (ok) Speak.say(getString(R.string.cmd_open_app_generic));
            resumeWake();
            return;
        }
        if (f.status == F_NONE) {
            alert(getString(R.string.cmd_no_results)); resumeWake(); return;
        }
        if (f.status == F_NET) {
            alert(getString(R.string.cmd_no_net)); resumeWake(); return;
        }
        if (f.status == F_SERVER) {
            alert(getString(R.string.cmd_server_down)); resumeWake(); return;
        }
        boolean vague = !f.songs.isEmpty() && CommandParser.vague(f.query);
        if (!f.songs.isEmpty() && !vague) {
            Song top = f.songs.get(0);
            library.bump(top);
            openSong(top);
            resumeWake();
        } else if (f.songs.size() == 1) {
            Song top = f.songs.get(0);
            library.bump(top);
            openSong(top);
            resumeWake();
        } else {
            showChoices(f.songs);
            resumeWake();
        }
    }

    /**
     * Holds the latest startup failure text (foreground or model). A fresh loop start clears it.
     */
    public static volatile String lastProblem = "";

    /**
     * The back-to-app command runs directly on the calling thread. Every other type runs on a
     * wake-command thread that reads stores or contacts and then posts messages, speech and
     * resumeWake to the main handler. Branches that ask for confirmation resume only from inside
     * their runnable or through cancelPending.
     */
    private void handleCommand(final CommandParser.Cmd cmd) {
        // 41: back to this app
        if (cmd.type == CommandParser.BACK) {
            String msg = getString(Actions.openMainApp(this)
                    ? R.string.cmd_back : R.string.cmd_back_failed);
            alert(msg); Speak.say(msg);
            resumeWake(); return;
        }

        new Thread(new Runnable() { @Override public void run() {
            // 2: navigate
            if (cmd.type == CommandParser.NAV) {
                // A saved place's coordinates take priority over searching the free text. A trip
                // is recorded only if navigation started, and an empty target with no saved place
                // just opens maps.
                final Places.Place p = places.find(cmd.text);
                final boolean ok = (p != null)
                        ? Actions.navigateGeo(WakeService.this, p.lat, p.lon, p.name)
                        : Actions.navigate(WakeService.this, cmd.text);
                main.post(new Runnable() { @Override public void run() {
                    if (ok) {
                        trips.addTrip(p != null ? p.name : cmd.text);
                        String m = p != null
                                ? getString(R.string.cmd_nav, p.name)
                                : (cmd.text.isEmpty()
                                    ? getString(R.string.cmd_maps_open)
                                    : getString(R.string.cmd_nav, cmd.text));
                        alert(m); Speak.say(m);
                    } else {
                        failedAt = System.currentTimeMillis();
                        alert(getString(R.string.cmd_maps_failed));
                        Speak.say(getString(R.string.cmd_maps_failed));
                    }
                    resumeWake();
                } });
                return;
            }
            // 5: play the most liked song
            if (cmd.type == CommandParser.LIKED) {
                // The best-liked song is read on the worker thread. A null result, meaning nothing
                // liked yet, is spoken as a message.
                final Song s = taste.best();
                main.post(new Runnable() { @Override public void run() {
                    if (s == null) {
                        String m = getString(R.string.cmd_liked_none);
                        alert(m); Speak.say(m); resumeWake();
                    } else { openSong(s); resumeWake(); }
                } });
                return;
            }

            // 6: tell the top songs
            if (cmd.type == CommandParser.TOP) {
                // Up to three titles are joined with an Arabic "and". An artist is appended only
                // when its name is non-empty.
                final java.util.List<Song> top = taste.top(3);
                main.post(new Runnable() { @Override public void run() {
                    if (!top.isEmpty()) {
                        StringBuilder sb = new StringBuilder(
                                getString(R.string.cmd_top_prefix));
                        for (int i = 0; i < top.size(); i++) {
                            if (i > 0) sb.append("، و ");
                            sb.append(top.get(i).title);
                            if (!top.get(i).artist.isEmpty())
                                sb.append(" لـ").append(top.get(i).artist);
                        }
                        String m = sb.toString(); alert(m); Speak.say(m);
                    } else {
                        String m = getString(R.string.cmd_top_none);
                        alert(m); Speak.say(m);
                    }
                    resumeWake();
                } });
                return;
            }
            // 7: save the current place
            if (cmd.type == CommandParser.SAVE_PLACE) {
                // The last known location is read on the worker thread. A null result means no
                // provider had a fix, so nothing is saved.
                final double[] loc = lastLocation();
                main.post(new Runnable() { @Override public void run() {
                    if (loc == null) {
                        String m = getString(R.string.cmd_save_no_location);
                        alert(m); Speak.say(m);
                    } else {
                        places.savePlace(cmd.text, loc[0], loc[1], "");
                        String m = getString(R.string.cmd_place_saved, cmd.text);
                        alert(m); Speak.say(m);
                    }
                    resumeWake();
                } });
                return;
            }
            // 9: delete a saved place
            if (cmd.type == CommandParser.DELETE_PLACE) {
                final boolean removed = places.deletePlace(cmd.text);
                main.post(new Runnable() { @Override public void run() {
                    String m = removed
                            ? getString(R.string.cmd_place_deleted, cmd.text)
                            : getString(R.string.cmd_place_missing, cmd.text);
                    alert(m); Speak.say(m);
                    resumeWake();
                } });
                return;
            }
            // 8: bind an alias to a contact
            if (cmd.type == CommandParser.BIND) {
                // Resolves through Contacts directly, so existing aliases are not consulted when a
                // new alias is bound.
                final ContactMatch.Match m = Contacts.resolve(WakeService.this, cmd.text);
                main.post(new Runnable() { @Override public void run() {
                    if (m.found()) {
                        places.bindAlias(cmd.alias, m.name, m.phone);
                        String msg = getString(R.string.cmd_bind_ok, cmd.alias, m.name);
                        alert(msg); Speak.say(msg);
                    } else {
                        String msg = getString(R.string.cmd_bind_failed, cmd.text);
                        alert(msg); Speak.say(msg);
                    }
                    resumeWake();
                } });
                return;
            }
            // 4: call a contact
            if (cmd.type == CommandParser.CALL) {
                // Ambiguity takes precedence: several matches list their names instead of calling.
                // A single match is called only after a spoken yes, and success is spoken while
                // failure is only shown.
                final ContactMatch.Match m = resolveContact(cmd.text);
                main.post(new Runnable() { @Override public void run() {
                    if (!m.ambiguous.isEmpty()) {
                        alert(getString(R.string.cmd_ambiguous,
                                TextUtils.join("، ", m.ambiguous)));
                        resumeWake();
                    } else if (m.found()) {
                        askConfirm(getString(R.string.confirm_call, m.name),
                                new Runnable() { @Override public void run() {
                                    boolean ok = Actions.callNow(
                                            WakeService.this, m.phone);
                                    String msg = ok
                                            ? getString(R.string.cmd_calling, m.name)
                                            : getString(R.string.cmd_needs_overlay, m.name);
                                    alert(msg);
                                    if (ok) Speak.say(msg);
                                    resumeWake();
                                } });
                    } else {
                        alert(getString(R.string.cmd_no_contact,
                                CommandParser.firstWord(cmd.text)));
                        resumeWake();
                    }
                } });
                return;
            }
            // 15: call the last number back
            if (cmd.type == CommandParser.LAST_NUMBER) {
                // A missing or empty last number ends with a message. Otherwise the number itself
                // is read back in the question before dialling.
                final String number = Actions.lastNumber(WakeService.this);
                main.post(new Runnable() { @Override public void run() {
                    if (number == null || number.isEmpty()) {
                        alert(getString(R.string.cmd_last_none));
                        Speak.say(getString(R.string.cmd_last_none));
                        resumeWake(); return;
                    }
                    askConfirm(getString(R.string.confirm_last, number),
                            new Runnable() { @Override public void run() {
                        boolean ok = Actions.callNow(WakeService.this, number);
                        alert(ok ? getString(R.string.cmd_calling, number)
                                : getString(R.string.cmd_needs_overlay, number));
                        resumeWake();
                    } });
                } });
                return;
            }
            // 16: hang up
            if (cmd.type == CommandParser.END_CALL) {
                final boolean ok = Actions.endCall(WakeService.this);
                main.post(new Runnable() { @Override public void run() {
                    String msg = getString(ok
                            ? R.string.cmd_call_ended : R.string.cmd_end_failed);
                    alert(msg); Speak.say(msg);
                    resumeWake();
                } });
                return;
            }
            // 10..13: pause, play, next, previous
            final boolean mediaCmd = cmd.type == CommandParser.PAUSE
                    || cmd.type == CommandParser.RESUME
                    || cmd.type == CommandParser.NEXT_TRACK
                    || cmd.type == CommandParser.PREV_TRACK;
            // Media control needs notification-listener access. Without it, the message is shown
            // and spoken and the listener settings screen is opened. Only the settings launch is
            // posted to the main handler.
            if (mediaCmd && !Media.granted(WakeService.this)) {
                String m = getString(R.string.drive_need_notif);
                alert(m); Speak.say(m);
                main.post(new Runnable() { @Override public void run() {
                    try { startActivity(new Intent(Settings
                            .ACTION_NOTIFICATION_LISTENER_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                    catch (Exception ignored) { }
                } });
                resumeWake(); return;
            }
            if (cmd.type == CommandParser.PAUSE
                    || cmd.type == CommandParser.RESUME
                    || cmd.type == CommandParser.NEXT_TRACK
                    || cmd.type == CommandParser.PREV_TRACK) {
                final int t = cmd.type;
                main.post(new Runnable() { @Override public void run() {
                    // Media results: OK means success, NOT_SUPPORTED means the player does not
                    // support the action, and any other value means no active media.
                    int r = t == CommandParser.PAUSE ? Media.pauseResult(WakeService.this)
                          : t == CommandParser.RESUME ? Media.playResult(WakeService.this)
                          : t == CommandParser.NEXT_TRACK ? Media.nextResult(WakeService.this)
                          :           Media.prevResult(WakeService.this);
                    boolean ok = r == Media.OK;
                    String m = ok
                            ? getString(t == CommandParser.PAUSE ? R.string.cmd_paused
                                    : t == CommandParser.RESUME ? R.string.cmd_playing
                                    : t == CommandParser.NEXT_TRACK ? R.string.cmd_next
                                    :           R.string.cmd_prev)
                            : getString(r == Media.NOT_SUPPORTED ? R.string.media_not_supported
                                    : R.string.cmd_no_media);
                    alert(m);
                    if (ok) Speak.say(m);
                    resumeWake();
                } });
                return;
            }
            // 14: volume; -2 quieter, other negatives louder
            if (cmd.type == CommandParser.VOLUME) {
                // A value of zero or more is an absolute percentage, and -2 and the other
                // negatives step the volume as the comment above says. The reported value is the
                // percentage read back after the change, not the requested one.
                final int want = cmd.number;
                main.post(new Runnable() { @Override public void run() {
                    boolean ok = want >= 0 ? Media.setPercent(WakeService.this, want)
                            : want == -2   ? Media.quieter(WakeService.this)
                            :               Media.louder(WakeService.this);
                    int now = Media.percent(WakeService.this);
                    String m = ok ? getString(R.string.cmd_volume, String.valueOf(now))
                            : getString(R.string.cmd_volume_failed);
                    alert(m);
                    if (ok) Speak.say(m);
                    resumeWake();
                } });
                return;
            }
            // 30: odometer reading
            if (cmd.type == CommandParser.CAR_ODO) {
                final int km = cmd.number;
                main.post(new Runnable() { @Override public void run() {
                    // A reading is attached to the latest fuel record when possible. Otherwise it
                    // becomes the stored odometer, and the message says which happened.
                    boolean attached = car.attachReadingToLastFuel(km);
                    if (!attached) car.setOdometer(km);
                    String m = attached ? getString(R.string.car_odo_attached, String.valueOf(km))
                            : getString(R.string.car_odo_saved, String.valueOf(km));
                    alert(m); Speak.say(m);
                    resumeWake();
                } });
                return;
            }
            // 31: km per litre
            if (cmd.type == CommandParser.CAR_KM_L) {
                // steady is an output parameter that kmPerLiterBest fills. It selects between the
                // full-to-full and the all-fills wording. Advice is added when the last three
                // fills average under 90% of the last eight: with a base of 12.0 and a recent
                // value of 10.5 (under 10.8) it is added, and with 11.0 it is not.
                final boolean[] steady = new boolean[1];
                final double kpl = car.records().kmPerLiterBest(steady);
                main.post(new Runnable() { @Override public void run() {
                    String m;
                    if (kpl <= 0) m = getString(R.string.car_need_fills_with_litres);
                    else if (car.records().fullToFullSuspect())
                        m = getString(R.string.car_km_l_suspect);
                    else m = steady[0]
                            ? getString(R.string.car_km_l_full, one(kpl))
                            : getString(R.string.car_km_l_all, one(kpl));
                    if (kpl > 0 && !car.records().fullToFullSuspect()) {
                        double rec = car.records().kmPerLiterLast(3);
                        double base = car.records().kmPerLiterLast(8);
                        if (base > 0 && rec > 0 && rec < base * 0.90)
                            m += " — " + getString(R.string.car_use_up_advice);
                    }
                    alert(m); Speak.say(m);
                    resumeWake();
                } });
                return;
            }
            // 32: cost per km
            if (cmd.type == CommandParser.CAR_COST_KM) {
                // Zero or a negative value means there are not enough fills with litres to compute
                // a cost.
                final double cpkm = car.records().costPerKm();
                main.post(new Runnable() { @Override public void run() {
                    String m = cpkm <= 0 ? getString(R.string.car_need_fills_with_litres)
                            : getString(R.string.car_cost_km, one(cpkm));
                    alert(m); Speak.say(m);
                    resumeWake();
                } });
                return;
            }
            // 39: consumption trend
            if (cmd.type == CommandParser.CAR_TREND) {
                final CarRecords rec = car.records();
                main.post(new Runnable() { @Override public void run() {
                    // worse is a fraction. NaN means too little history, and ±0.15 is the band for
                    // "same". For example, 0.2 reports worse by 20, -0.18 reports better by 18,
                    // and 0.1 reports the same.
                    double worse = rec.consumptionWorseBy();
                    double cur = rec.kmPerLiterLast(3);
                    String m;
                    if (cur <= 0) m = getString(R.string.car_need_fills_with_litres);
                    else if (Double.isNaN(worse))
                        m = getString(R.string.car_trend_need_more, one(cur));
                    else if (worse >= 0.15)
                        m = getString(R.string.car_trend_worse, one(cur),
                                String.valueOf(Math.round(worse * 100)));
                    else if (worse <= -0.15)
                        m = getString(R.string.car_trend_better, one(cur),
                                String.valueOf(Math.round(-worse * 100)));
                    else m = getString(R.string.car_trend_same, one(cur));
                    alert(m); Speak.say(m);
                    resumeWake();
                } });
                return;
            }
            // 40: spending per month
            if (cmd.type == CommandParser.CAR_MONTHS) {
                final CarRecords rec = car.records();
                final long now = System.currentTimeMillis();
                main.post(new Runnable() { @Override public void run() {
                    // names[i] is paired with monthly[i], so the month-name array must have at
                    // least as many entries as spendPerMonth returns for six months.
                    double[] monthly = rec.spendPerMonth(6, now);
                    StringBuilder sb = new StringBuilder(getString(R.string.car_months_prefix));
                    String[] names = getResources().getStringArray(R.array.car_month_names);
                    for (int i = 0; i < monthly.length; i++) {
                        if (i > 0) sb.append("، ");
                        sb.append(names[i]).append(' ').append(money(monthly[i]));
                    }
                    String m = sb.toString(); alert(m); Speak.say(m);
                    resumeWake();
                } });
                return;
            }
            // 33: total car spending
            if (cmd.type == CommandParser.CAR_SPEND) {
                final CarRecords rec = car.records();
                final long now = System.currentTimeMillis();
                main.post(new Runnable() { @Override public void run() {
                    // Three amounts in one sentence: fuel this month, fuel this year, and all
                    // spending this year, each rounded by money.
                    String m = getString(R.string.car_spend, money(rec.fuelSpentMonth(now)),
                            money(rec.fuelSpentYear(now)), money(rec.spentYear(now)));
                    alert(m); Speak.say(m);
                    resumeWake();
                } });
                return;
            }
            // 35: km left to the oil change
            if (cmd.type == CommandParser.CAR_OIL_LEFT) {
                final CarRecords rec = car.records();
                final long now = System.currentTimeMillis();
                main.post(new Runnable() { @Override public void run() {
                    String m;
                    // A missing oil record and a negative km figure each have their own message.
                    // Otherwise km left and km since the change are reported, plus days left when
                    // daysToOil is not negative.
                    if (rec.lastOil() == null) {
                        m = getString(R.string.car_no_oil);
                    } else if (rec.kmToOil() < 0) {
                        m = getString(R.string.car_oil_unknown_km);
                    } else {
                        int days = rec.daysToOil(now);
                        String daysStr = days < 0
                                ? getString(R.string.car_days_unknown)
                                : getString(R.string.car_days, String.valueOf(days));
                        m = getString(R.string.car_oil_left,
                                String.valueOf(rec.kmToOil()),
                                String.valueOf(rec.kmSinceOil()), daysStr);
                    }
                    alert(m); Speak.say(m);
                    resumeWake();
                } });
                return;
            }
            // 37: estimated range
            if (cmd.type == CommandParser.CAR_RANGE) {
                // A negative range means only partial data. Zero means no fills with litres, and
                // anything else is rounded to whole km.
                final double km = car.records().estimatedRangeKm();
                main.post(new Runnable() { @Override public void run() {
                    String m;
                    if (km < 0) m = getString(R.string.car_range_partial);
                    else if (km == 0)
                        m = getString(R.string.car_need_fills_with_litres);
                    else m = getString(R.string.car_range,
                            String.valueOf(Math.round(km)));
                    alert(m); Speak.say(m);
                    resumeWake();
                } });
                return;
            }
            // 38: oil reminder
            if (cmd.type == CommandParser.CAR_OIL_REMIND) {
                // Without a positive number in the command, the reminder is set for 1000 km.
                final int km = cmd.number > 0 ? cmd.number : 1000;
                main.post(new Runnable() { @Override public void run() {
                    car.remindOilAfter(km);
                    String m = getString(R.string.car_oil_remind, String.valueOf(km));
                    alert(m); Speak.say(m);
                    resumeWake();
                } });
                return;
            }
            // 34: record an oil change
            if (cmd.type == CommandParser.CAR_OIL) {
                // The odometer comes from the command when it is positive, else from the stored
                // reading. The question mentions the cost only when there is one, and nothing is
                // saved until the user confirms.
                final double cost = cmd.number;
                final int km = cmd.km > 0 ? cmd.km : car.records().odometer();
                main.post(new Runnable() { @Override public void run() {
                    String q = cost > 0
                            ? getString(R.string.car_confirm_oil_cost,
                                    money(cost), String.valueOf(km))
                            : getString(R.string.car_confirm_oil, String.valueOf(km));
                    askConfirm(q, new Runnable() { @Override public void run() {
                        car.addOil(cost, km, 5000);
                        String m = cost > 0
                                ? getString(R.string.car_oil_saved_cost,
                                        money(cost), String.valueOf(km))
                                : getString(R.string.car_oil_saved, String.valueOf(km));
                        alert(m); Speak.say(m);
                        resumeWake();
                    } });
                } });
                return;
            }
            // 45: when a part is due, or which parts are due
            if (cmd.type == CommandParser.CAR_PART_DUE) {
                // A name matching several parts asks which one. An empty name lists every part
                // that is due. For a single part, negative km or days mean unknown, and zero on
                // either means due now. Otherwise km left takes priority over days: km -1 with 30
                // days reports 30 days, while 500 km with 0 days reports due now.
                final String name = cmd.text;
                main.post(new Runnable() { @Override public void run() {
                    java.util.List<String> matches = name.isEmpty()
                            ? new java.util.ArrayList<String>()
                            : car.records().partMatches(name);
                    if (matches.size() > 1) {
                        String m = getString(R.string.car_part_which,
                                join(matches));
                        alert(m); Speak.say(m);
                        resumeWake();
                        return;
                    }
                    String m;
                    if (name.isEmpty()) {
                        java.util.List<String> due = car.records().partsDue(
                                System.currentTimeMillis());
                        if (due.isEmpty()) m = getString(R.string.car_parts_none_due);
                        else {
                            StringBuilder sb = new StringBuilder();
                            for (String p : due) {
                                if (sb.length() > 0) sb.append(" · ");
                                sb.append(p);
                            }
                            m = getString(R.string.car_parts_due, sb.toString());
                        }
                    } else {
                        int kl = car.records().kmToPart(name);
                        int dl = car.records().daysToPart(
                                name, System.currentTimeMillis());
                        if (kl < 0 && dl < 0) {
                            m = getString(R.string.car_part_unknown, name);
                        } else if (kl == 0 || dl == 0) {
                            m = getString(R.string.car_part_due_now, name);
                        } else if (kl >= 0) {
                            m = getString(R.string.car_part_km_left,
                                    name, String.valueOf(kl));
                        } else {
                            m = getString(R.string.car_part_days_left,
                                    name, String.valueOf(dl));
                        }
                    }
                    alert(m); Speak.say(m);
                    resumeWake();
                } });
                return;
            }
            // 46: parts without a known schedule
            if (cmd.type == CommandParser.CAR_PART_UNKNOWN) {
                // Lists the parts that have no known schedule, or says every part has one.
                main.post(new Runnable() { @Override public void run() {
                    java.util.List<String> unknown = car.records().partsUnknown();
                    String m;
                    if (unknown.isEmpty()) m = getString(R.string.car_parts_all_known);
                    else {
                        StringBuilder sb = new StringBuilder();
                        for (String p : unknown) {
                            if (sb.length() > 0) sb.append(" · ");
                            sb.append(p);
                        }
                        m = getString(R.string.car_parts_unknown, sb.toString());
                    }
                    alert(m); Speak.say(m);
                    resumeWake();
                } });
                return;
            }
            // 48: is the spend up from price or from use
            if (cmd.type == CommandParser.CAR_PRICE_VS_USE) {
                // Needs at least four stretches plus recent price and consumption. The baseline
                // sums every stretch except the last three, so six stretches use indices 0..2. A
                // rise counts when the recent price is over 2% above the baseline (10.0 against
                // 10.3 is over 10.2), and a drop when km per litre is over 2% below it.
                main.post(new Runnable() { @Override public void run() {
                    CarRecords rec = car.records();
                    double recentPpl = rec.pricePerLiterLast(3);
                    double recentKpl = rec.kmPerLiterLast(3);
                    java.util.List<CarRecords.Stretch> s = rec.stretches();
                    String m;
                    if (recentPpl <= 0 || recentKpl <= 0 || s.size() < 4) {
                        m = getString(R.string.car_price_vs_use_need_more);
                    } else {
                        double km = 0, lit = 0, cost = 0;
                        for (int i = 0; i < s.size() - 3; i++) {
                            CarRecords.Stretch st = s.get(i);
                            km += st.km; lit += st.liters; cost += st.cost;
                        }
                        double baseKpl = lit > 0 ? km / lit : 0;
                        double basePpl = lit > 0 ? cost / lit : 0;
                        if (baseKpl <= 0 || basePpl <= 0) {
                            m = getString(R.string.car_price_vs_use_need_more);
                        } else {
                            boolean priceUp = recentPpl > basePpl * 1.02;
                            boolean useDown = recentKpl < baseKpl * 0.98;
                            String verdict;
                            if (priceUp && useDown)
                                verdict = getString(R.string.car_pvu_both);
                            else if (priceUp)
                                verdict = getString(R.string.car_pvu_price);
                            else if (useDown)
                                verdict = getString(R.string.car_pvu_use);
                            else verdict = getString(R.string.car_pvu_neither);
                            m = verdict + " — " + getString(R.string.car_pvu_numbers,
                                    one(basePpl), one(recentPpl),
                                    one(baseKpl), one(recentKpl));
                        }
                    }
                    alert(m); Speak.say(m);
                    resumeWake();
                } });
                return;
            }
            // 47: last full fill
            if (cmd.type == CommandParser.CAR_LAST_FILL) {
                main.post(new Runnable() { @Override public void run() {
                    // Dates are formatted in Egyptian Arabic as day, month and year. Litres are
                    // added only when recorded, and the amount only alongside litres.
                    CarRecords.Fuel f = car.records().lastFullFill();
                    String m;
                    if (f == null) m = getString(R.string.car_last_fill_none);
                    else {
                        java.text.SimpleDateFormat sdf =
                                new java.text.SimpleDateFormat("d MMM yyyy",
                                        new java.util.Locale("ar", "EG"));
                        String date = sdf.format(new java.util.Date(f.at));
                        m = getString(R.string.car_last_fill, date);
                        if (f.liters > 0) {
                            m += " — " + one(f.liters) + " لتر";
                            if (f.total > 0) m += " بـ" + money(f.total) + " جنيه";
                        }
                    }
                    alert(m); Speak.say(m);
                    resumeWake();
                } });
                return;
            }
            // 49: switch the active car
            if (cmd.type == CommandParser.CAR_SWITCH) {
                // Money words are stripped from the spoken name. After a switch the Car is
                // rebuilt, so later commands use the newly active car's records.
                final String name = CommandParser.stripMoney(cmd.text);
                main.post(new Runnable() { @Override public void run() {
                    String m;
                    boolean ok = !name.isEmpty() && car.switchTo(name);
                    if (ok) {
                        car = new Car(WakeService.this);
                        m = getString(R.string.car_switched, car.activeName());
                    } else {
                        m = getString(R.string.car_switch_failed, name);
                    }
                    alert(m); Speak.say(m);
                    resumeWake();
                } });
                return;
            }
            // 50: add a car
            if (cmd.type == CommandParser.CAR_ADD) {
                // An empty name gets its own message. addCar reports false when the car cannot be
                // added.
                final String name = CommandParser.stripMoney(cmd.text);
                main.post(new Runnable() { @Override public void run() {
                    String m;
                    if (name.isEmpty()) m = getString(R.string.car_add_need_name);
                    else if (car.addCar(name))
                        m = getString(R.string.car_added, name);
                    else m = getString(R.string.car_add_failed, name);
                    alert(m);
                    Speak.say(m);
                    resumeWake();
                } });
                return;
            }
            // 51: list cars
            if (cmd.type == CommandParser.CAR_LIST) {
                main.post(new Runnable() { @Override public void run() {
                    java.util.List<String> names = car.carNames();
                    String m;
                    if (names.isEmpty()) m = getString(R.string.car_list_none);
                    else m = getString(R.string.car_list,
                            join(names), car.activeName());
                    alert(m); Speak.say(m);
                    resumeWake();
                } });
                return;
            }
            // 43: record a replaced part
            if (cmd.type == CommandParser.CAR_PART) {
                // The cost defaults to 0 and the km to the stored odometer. An empty part name
                // stops before any question, and addPart runs only after a yes.
                final double cost = cmd.number > 0 ? cmd.number : 0;
                final int km = cmd.km > 0 ? cmd.km : car.records().odometer();
                final String part = cmd.text;
                main.post(new Runnable() { @Override public void run() {
                    if (part.isEmpty()) {
                        String m = getString(R.string.car_part_need_name);
                        alert(m); Speak.say(m);
                        resumeWake(); return;
                    }
                    askConfirm(getString(R.string.car_confirm_part,
                            part, money(cost), String.valueOf(km)),
                            new Runnable() { @Override public void run() {
                                car.addPart(part, cost, km, 0, 0);
                                String m = getString(R.string.car_part_saved,
                                        part, money(cost), String.valueOf(km));
                                alert(m); Speak.say(m);
                                resumeWake();
                            } });
                } });
                return;
            }
            // 44: plan a part by km or by months
            if (cmd.type == CommandParser.CAR_PART_PLAN) {
                // The interval goes into the months slot or the km slot, never both, and the other
                // slot is passed as 0. A missing name or a non-positive interval gets the
                // need-name message.
                final String part = cmd.text;
                final int every = cmd.number;
                final boolean byMonths = cmd.months;
                main.post(new Runnable() { @Override public void run() {
                    if (part.isEmpty() || every <= 0) {
                        String m = getString(R.string.car_part_need_name);
                        alert(m); Speak.say(m);
                    } else {
                        car.planPart(part,
                                byMonths ? 0 : every, byMonths ? every : 0);
                        String m = byMonths
                                ? getString(R.string.car_part_plan_months,
                                    part, String.valueOf(every))
                                : getString(R.string.car_part_plan_km,
                                    part, String.valueOf(every));
                        alert(m); Speak.say(m);
                    }
                    resumeWake();
                } });
                return;
            }
            // 36: record a service
            if (cmd.type == CommandParser.CAR_SERVICE) {
                // The service item falls back to the full spoken text when the parser found no
                // item. Only the cost is read back in the question.
                final double cost = cmd.number > 0 ? cmd.number : 0;
                final String item = cmd.text.isEmpty() ? cmd.spoken : cmd.text;
                main.post(new Runnable() { @Override public void run() {
                    askConfirm(getString(R.string.car_confirm_service, money(cost)),
                            new Runnable() { @Override public void run() {
                                car.addService(item, cost, car.records().odometer());
                                String m = getString(R.string.car_service_saved,
                                        money(cost));
                                alert(m); Speak.say(m);
                                resumeWake();
                            } });
                } });
                return;
            }
            // 24: read the last message
            if (cmd.type == CommandParser.READ_LAST) {
                // The latest message from ReplyHub is read aloud as-is, or a no-message notice
                // when it is empty.
                final String last = ReplyHub.lastMessage();
                main.post(new Runnable() { @Override public void run() {
                    String m = last.isEmpty() ? getString(R.string.cmd_no_last_message) : last;
                    alert(m); Speak.say(m);
                    resumeWake();
                } });
                return;
            }
            // 23: emergency call and location text
            if (cmd.type == CommandParser.EMERGENCY) {
                // The emergency contact is the alias saved under a fixed Arabic name. The location
                // is read before asking, so the question already says whether a location will be
                // sent. An SMS with map coordinates is sent only if a location exists, and the
                // reply reports a failed call before anything else.
                final Places.Alias e = places.findAlias("الطوارئ");
                final double[] loc = lastLocation();
                main.post(new Runnable() { @Override public void run() {
                    if (e == null || e.phone == null || e.phone.isEmpty()) {
                        String m = getString(R.string.cmd_emergency_unset);
                        alert(m); Speak.say(m);
                        resumeWake(); return;
                    }
                    String q = loc == null
                            ? getString(R.string.confirm_emergency_no_loc, e.name)
                            : getString(R.string.confirm_emergency, e.name);
                    askConfirm(q, new Runnable() { @Override public void run() {
                        boolean called = Actions.callNow(WakeService.this, e.phone);
                        boolean texted = false;
                        if (loc != null) {
                            texted = Actions.sendSms(WakeService.this, e.phone,
                                    getString(R.string.emergency_sms,
                                            Actions.mapsCoords(loc[0], loc[1])));
                        }
                        String m;
                        if (!called) m = getString(
                                R.string.cmd_needs_overlay, e.name);
                        else if (texted) m = getString(
                                R.string.cmd_emergency_ok, e.name);
                        else m = getString(
                                R.string.cmd_emergency_call_only, e.name);
                        alert(m); Speak.say(m);
                        resumeWake();
                    } });
                } });
                return;
            }
            // 20: arrival time from navigation
            if (cmd.type == CommandParser.ETA) {
                // NavInfo.last is spoken as-is, or a no-navigation notice when it is empty.
                final String eta = NavInfo.last();
                main.post(new Runnable() { @Override public void run() {
                    String m = eta.isEmpty() ? getString(R.string.cmd_eta_none) : eta;
                    alert(m); Speak.say(m);
                    resumeWake();
                } });
                return;
            }
            // 21/22: do not disturb on/off
            if (cmd.type == CommandParser.DND_ON
                    || cmd.type == CommandParser.DND_OFF) {
                // A false result from setDnd is taken as missing do-not-disturb access.
                final boolean on = cmd.type == CommandParser.DND_ON;
                main.post(new Runnable() { @Override public void run() {
                    boolean ok = Actions.setDnd(WakeService.this, on);
                    String m = ok
                            ? getString(on ? R.string.cmd_dnd_on : R.string.cmd_dnd_off)
                            : getString(R.string.cmd_dnd_need_permission);
                    alert(m); Speak.say(m);
                    resumeWake();
                } });
                return;
            }

            // 17: record a fuel fill; tank -1 means unknown whether it was full
            if (cmd.type == CommandParser.FUEL) {
                // When litres are known but the tank level is not (tank -1), the fill is saved
                // only after the yes/no answer, as full or partial. Every other case is saved at
                // once on the worker with cmd.full, even when litres are zero. The odometer is
                // flagged so a stored reading is not mistaken for one the user spoke.
                final double liters = cmd.liters;
                final int paid = cmd.number;
                final boolean hasOdo = cmd.km > 0;
                final int odoFinal = hasOdo ? cmd.km : car.records().odometer();

                if (cmd.tank == -1 && liters > 0) {
                    main.post(new Runnable() { @Override public void run() {
                        askConfirm(getString(R.string.car_fuel_full_question),
                                new Runnable() { @Override public void run() {
                                    car.addFuel(liters, paid, odoFinal, true, hasOdo,
                                            cmd.station, cmd.fuelType);
                                    String m = getString(R.string.car_fuel_saved_full,
                                            one(liters), String.valueOf(paid));
                                    alert(m); Speak.say(m);
                                    resumeWake();
                                } },
                                new Runnable() { @Override public void run() {
                                    car.addFuel(liters, paid, odoFinal, false, hasOdo,
                                            cmd.station, cmd.fuelType);
                                    String m = getString(R.string.car_fuel_saved_partial,
                                            one(liters), String.valueOf(paid));
                                    alert(m); Speak.say(m);
                                    resumeWake();
                                } });
                    } });
                    return;
                }

                car.addFuel(liters, paid, odoFinal, cmd.full, hasOdo,
                        cmd.station, cmd.fuelType);
                String m;
                // The message matches what was spoken: paid, litres and km; paid and litres;
                // litres and km; litres only; or money only.
                if (liters > 0 && paid > 0 && hasOdo) {
                    m = getString(R.string.car_fuel_full,
                            String.valueOf(paid), one(liters), String.valueOf(odoFinal));
                } else if (liters > 0 && paid > 0) {
                    m = getString(R.string.car_fuel_no_odo,
                            String.valueOf(paid), one(liters));
                } else if (liters > 0 && hasOdo) {
                    m = getString(R.string.car_fuel_litres_odo,
                            one(liters), String.valueOf(odoFinal));
                } else if (liters > 0) {
                    m = getString(R.string.car_fuel_litres_only, one(liters));
                } else {
                    m = getString(R.string.car_fuel_money_only, String.valueOf(paid));
                }
                // Price per litre is added only when both values are positive, so the division
                // never divides by zero. For example, 500 paid for 25.0 litres gives "20.0". Fuel
                // type and station are appended only when known.
                if (liters > 0 && paid > 0) {
                    m += " · " + getString(R.string.car_fuel_ppl,
                            one(paid / liters),
                            cmd.fuelType.isEmpty() ? "" : " · " + cmd.fuelType,
                            cmd.station.isEmpty() ? "" : " · " + cmd.station);
                }
                final String finalMsg = m;
                main.post(new Runnable() { @Override public void run() {
                    alert(finalMsg); Speak.say(finalMsg); resumeWake();
                } });
                return;
            }
            // 18: fuel report
            if (cmd.type == CommandParser.FUEL_TOTAL) {
                // The report is built on the worker thread. With no fuel records it says so
                // instead of showing zero totals.
                String m;
                long now = System.currentTimeMillis();
                if (car.records().fuel.isEmpty())
                    m = getString(R.string.cmd_fuel_none);
                else m = getString(R.string.car_fuel_report,
                        money(car.records().fuelSpentMonth(now)),
                        money(car.records().fuelSpentYear(now)),
                        String.valueOf(car.records().fuel.size()));
                final String fm = m;
                main.post(new Runnable() { @Override public void run() {
                    alert(fm); Speak.say(fm); resumeWake();
                } });
                return;
            }
            // 19: teach a custom phrase
            if (cmd.type == CommandParser.CUSTOM) {
                // Saved on the worker thread. From then on handleSaid replaces an utterance that
                // matches the phrase with the stored text before parsing.
                places.saveCustom(cmd.phrase, cmd.text);
                final String m = getString(R.string.cmd_custom_saved, cmd.phrase, cmd.text);
                main.post(new Runnable() { @Override public void run() {
                    alert(m); Speak.say(m); resumeWake();
                } });
                return;
            }
            // 3: send a message
            if (cmd.type == CommandParser.MESSAGE) {
                // Ambiguous contacts only list the candidates. A known contact with no message
                // text opens an empty chat, and an unknown one is reported by first word. With
                // text, the question reads the message back. On yes, a reply through ReplyHub is
                // tried first; otherwise a chat opens with the text filled in.
                final ContactMatch.Match m = resolveContact(cmd.text);
                main.post(new Runnable() { @Override public void run() {
                    if (!m.ambiguous.isEmpty()) {
                        alert(getString(R.string.cmd_ambiguous,
                                TextUtils.join("، ", m.ambiguous)));
                    } else if (!m.found() || m.rest.isEmpty()) {
                        if (m.found()) {
                            boolean ok = Actions.whatsapp(WakeService.this, m.phone, "");
                            alert(ok ? getString(R.string.cmd_message_empty, m.name)
                                    : getString(R.string.cmd_needs_overlay, m.name));
                        } else {
                            alert(getString(R.string.cmd_no_contact,
                                    CommandParser.firstWord(cmd.text)));
                        }
                    } else {
                        askConfirm(getString(R.string.confirm_message, m.name, m.rest),
                                new Runnable() { @Override public void run() {
                                    if (ReplyHub.reply(WakeService.this,
                                            m.name, m.rest)) {
                                        String ok = getString(
                                                R.string.cmd_message_sent, m.name);
                                        alert(ok); Speak.say(ok);
                                    } else {
                                    boolean ok = Actions.whatsapp(
                                            WakeService.this, m.phone, m.rest);
                                    String msg = ok
                                            ? getString(R.string.cmd_message_ready, m.name)
                                            : getString(R.string.cmd_needs_overlay, m.name);
                                        alert(msg);
                                        if (ok) Speak.say(msg);
                                    }
                                    resumeWake();
                                } });
                        // Returning here leaves resumeWake to the confirmation runnable or to
                        // cancelPending, since the prompt is still open.
                        return;
                    }
                    resumeWake();
                } });
                return;
            }
            // Every type no branch above claims ends here with the unknown-command message.
            final String unknown = getString(R.string.cmd_unknown);
            main.post(new Runnable() { @Override public void run() {
                alert(unknown); resumeWake();
            } });
        } }, "wake-command").start();
    }

    /**
     * A saved alias with a phone number wins over the contacts lookup.
     */
    private ContactMatch.Match resolveContact(String query) {
        Places.Alias a = places.findAlias(query);
        if (a != null && a.phone != null && !a.phone.isEmpty()) {
            return ContactMatch.fromAlias(query, a.alias, a.name, a.phone);
        }
        return Contacts.resolve(this, query);
    }

    /**
     * Takes the newer of the GPS and network last-known fixes and skips a provider that throws,
     * for example when permission is missing. It returns null if neither has a fix, or on any
     * other failure.
     */
    private double[] lastLocation() {
        try {
            android.location.LocationManager lm = (android.location.LocationManager)
                    getSystemService(LOCATION_SERVICE);
            if (lm == null) return null;
            android.location.Location best = null;
            for (String p : new String[] { android.location.LocationManager.GPS_PROVIDER,
                    android.location.LocationManager.NETWORK_PROVIDER }) {
                try {
                    @SuppressWarnings("deprecation")
                    android.location.Location l = lm.getLastKnownLocation(p);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                } catch (Exception ignored) { }
            }
            return best == null ? null : new double[]{
                    best.getLatitude(), best.getLongitude()};
        } catch (Exception e) { return null; }
    }

    /**
     * Locale.US keeps the decimal point a dot whatever the device locale: 12.345 becomes "12.3".
     * money rounds half up, so 149.5 becomes "150".
     */
    private static String one(double v) { return String.format(Locale.US, "%.1f", v); }
    private static String money(double v) { return String.valueOf(Math.round(v)); }

    /**
     * Records the open for taste ranking. The web link is started only below API 29 or when
     * overlay permission is granted, and the direct in-app link for the music app's package is the
     * fallback. Both paths set a 4 s quiet window, and tapping the alert opens the web link.
     */
    private void openSong(Song song) {
        taste.opened(song);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.anghami.com/song/" + song.id));
        web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean opened = false;
        if (Build.VERSION.SDK_INT < 29 || android.provider.Settings.canDrawOverlays(this)) {
            try {
                startActivity(web);
                BackToApp.after(this);
                opened = true;
            } catch (Exception ignored) { }
        }
        if (!opened) {
            Intent deep = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("anghami://song/" + song.id));
            deep.setPackage("com.anghami");
            deep.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try { startActivity(deep); BackToApp.after(this); opened = true; }
            catch (Exception ignored) { }
        }
        quietUntil = SystemClock.elapsedRealtime() + 4000;
        final String m = opened
                ? getString(R.string.opening, song.title + " — " + song.artist)
                : getString(R.string.anghami_missing);
        alertSong(m, web);
    }

    /**
     * Rate-limited through a saved timestamp: six hours when some part is overdue, otherwise
     * twelve. A last notice 7 h ago with an overdue part passes, and with nothing overdue it does
     * not. Notices appear only between 08:00 and 21:59 local time and only when some part is due.
     * The timestamp is written only when a notice is actually shown.
     */
    private void maybeNoticeParts() {
        try {
            android.content.SharedPreferences p = getSharedPreferences(
                    "anghami_voice_wake", 0);
            long last = p.getLong("partsNoticeAt", 0);
            long now = System.currentTimeMillis();
            Car car = new Car(this);
            long freq = car.records().partsOverdue(now).isEmpty()
                    ? PARTS_NOTICE_EVERY_MS : (6 * 60 * 60_000L);
            if (now - last < freq) return;
            int h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
            if (h >= 22 || h < 8) return;
            java.util.List<String> due = car.records().partsDue(now);
            if (due.isEmpty()) return;
            java.util.List<String> overdue = car.records().partsOverdue(now);
            p.edit().putLong("partsNoticeAt", now).apply();
            String msg = overdue.isEmpty()
                    ? getString(R.string.car_parts_due, join(due))
                    : getString(R.string.car_parts_overdue, join(overdue));
            android.app.NotificationManager nm = (android.app.NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder b = baseBuilder(CH_PARTS, msg);
            b.setOngoing(false);
            b.setAutoCancel(true);
            b.setOnlyAlertOnce(true);
            // Before API 26 there are no channels, so sound, vibration and defaults are silenced
            // on the builder itself to match the silent parts channel.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                b.setSound(null);
                b.setVibrate(new long[1]);
                b.setDefaults(0);
            }

            Intent tap = new Intent(this, HomeActivity.class);
            tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            b.setContentIntent(PendingIntent.getActivity(this, 4, tap,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE));
            nm.notify(PARTS_ID, b.build());
        } catch (Throwable ignored) { }
    }
    /**
     * Shows up to three songs as actions on the alert notification. Request codes 500, 501 and 502
     * keep each PendingIntent separate; with one shared code, FLAG_UPDATE_CURRENT would reuse a
     * single PendingIntent for every action.
     */
    private void showChoices(List<Song> songs) {
        NotificationManager nm = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder b = baseAlertBuilder(getString(R.string.pick));
        int n = Math.min(3, songs.size());
        for (int i = 0; i < n; i++) {
            Song s = songs.get(i);
            Intent web = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.anghami.com/song/" + s.id));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(this, 500 + i, web,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.addAction(new Notification.Action.Builder(null,
                    s.title + " — " + s.artist, pi).build());
        }
        nm.notify(ALERT_ID, b.build());
    }

    /**
     * Channels exist only from API 26. Creating a channel that already exists keeps the user's
     * settings, so calling this on every onCreate is allowed.
     */
    private void makeChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel svc = new NotificationChannel(CH_SERVICE,
                getString(R.string.wake_channel_service),
                NotificationManager.IMPORTANCE_LOW);
        svc.setShowBadge(false);

        nm.createNotificationChannel(svc);
        NotificationChannel alert = new NotificationChannel(CH_ALERT,
                getString(R.string.wake_channel_alert),
                NotificationManager.IMPORTANCE_HIGH);
        alert.setShowBadge(true);
        nm.createNotificationChannel(alert);
        NotificationChannel parts = new NotificationChannel(CH_PARTS,
                getString(R.string.wake_channel_parts),
                NotificationManager.IMPORTANCE_DEFAULT);
        parts.setSound(null, null);
        parts.enableVibration(false);
        parts.setShowBadge(true);
        nm.createNotificationChannel(parts);
    }

    /**
     * Before API 26 the channel argument is ignored. Notifications start out ongoing, and the
     * alert and parts builders switch that off.
     */
    private Notification.Builder baseBuilder(String channel, String text) {
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, channel)
                : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_mic);
        b.setContentTitle(getString(R.string.app_name));
        b.setContentText(text);
        b.setOngoing(true);
        return b;
    }

    /**
     * Request code 1 opens the home screen and code 2 sends ACTION_STOP back to this service, so
     * the two PendingIntents never replace each other.
     */
    private Notification serviceNotification(String text) {
        Notification.Builder b = baseBuilder(CH_SERVICE, text);
        Intent open = new Intent(this, HomeActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        b.setContentIntent(PendingIntent.getActivity(this, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        Intent stop = new Intent(this, WakeService.class).setAction(ACTION_STOP);
        b.addAction(new Notification.Action.Builder(null, getString(R.string.wake_stop),
                PendingIntent.getService(this, 2, stop,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
        return b.build();
    }

    /**
     * Reposting under NOTIF_ID replaces the foreground notification's text in place without
     * restarting the foreground state.
     */
    private void updateServiceNotification(String text) {
        try {
            NotificationManager nm = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            nm.notify(NOTIF_ID, serviceNotification(text));
        } catch (Exception ignored) { }
    }

    /**
     * Alerts are dismissible and clear when tapped. Request code 3 keeps their open-home intent
     * apart from the service notification's.
     */
    private Notification.Builder baseAlertBuilder(String text) {
        Notification.Builder b = baseBuilder(CH_ALERT, text);
        b.setOngoing(false);
        b.setAutoCancel(true);
        Intent open = new Intent(this, HomeActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        b.setContentIntent(PendingIntent.getActivity(this, 3, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    /**
     * lastAction is updated before notifying, so it holds the text even if posting the
     * notification fails.
     */
    private void alert(String text) {
        lastAction = text;
        try {
            NotificationManager nm = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            nm.notify(ALERT_ID, baseAlertBuilder(text).build());
        } catch (Exception ignored) { }
    }

    /**
     * Like alert, but a tap opens the given intent, the song's web link. lastAction is not updated
     * here.
     */
    private void alertSong(String text, Intent tap) {
        try {
            Notification.Builder b = baseAlertBuilder(text);
            b.setContentIntent(PendingIntent.getActivity(this, 4, tap,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            NotificationManager nm = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            nm.notify(ALERT_ID, b.build());
        } catch (Exception ignored) { }
    }

    /**
     * Stops and frees the recorder, then closes the recognizers before the model they were built
     * on. It then destroys the command and confirmation recognizers and drops the wake lock. Each
     * group is guarded separately, so one failure does not skip the rest. onDestroy and the loop's
     * end may both call it at once, hence synchronized.
     */
    private synchronized void release() {
        safeStopRecording();
        try { if (audio != null) { audio.release(); audio = null; } }
        catch (Exception ignored) { }
        recording = false;
        try {
            if (musicRec != null) { musicRec.close(); musicRec = null; }
            if (recognizer != null) { recognizer.close(); recognizer = null; }
            activeRec = null;
            if (model != null) { model.close(); model = null; }
        } catch (Exception ignored) { }
        try {
            if (nameRec != null) { nameRec.destroy(); nameRec = null; }
            if (confirmRec != null) { confirmRec.destroy(); confirmRec = null; }
        } catch (Exception ignored) { }
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
    }

    /**
     * Raising stop ends the loop on its next pass. Removing every main-handler callback cancels
     * pending timeouts, the nag check and queued sequence steps before the resources are freed.
     */
    @Override public void onDestroy() {
        stop = true;
        running = false;
        main.removeCallbacksAndMessages(null);
        // A loop still running frees everything itself once it sees stop, so nothing is closed
        // under a frame it is reading or decoding.
        if (worker == null || !worker.isAlive()) release();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Any recognizer error counts as no answer and cancels. A missing result list is passed on as
     * an empty string, which handleConfirmSaid also treats as not yes.
     */
    private class ConfirmListener implements RecognitionListener {
        @Override public void onReadyForSpeech(Bundle p) { }
        @Override public void onBeginningOfSpeech() { }
        @Override public void onRmsChanged(float v) { }
        @Override public void onBufferReceived(byte[] b) { }
        @Override public void onEndOfSpeech() { }
        @Override public void onEvent(int t, Bundle p) { }
        @Override public void onPartialResults(Bundle p) { }

        @Override public void onResults(Bundle results) {
            main.removeCallbacks(confirmTimeout);
            ArrayList<String> list = results.getStringArrayList(
                    SpeechRecognizer.RESULTS_RECOGNITION);
            Diag.ok();
            handleConfirmSaid(list == null || list.isEmpty() ? "" : list.get(0));
        }
        @Override public void onError(int error) {
            cancelPending();
        }
    }
}
