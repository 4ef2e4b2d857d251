/*
 * What the Robolectric tests share: the model folder the app would have downloaded, a speaker
 * that talks into whichever AudioRecord is reading (one burst of speech per phrase queued on the
 * org.vosk stand-in), the two server stand-ins on this machine, the speech engine coming up, and
 * waits that run the main looper while the app's own threads work. The voice tests extend it.
 */
package com.evravan.anghamivoice;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.vosk.Recognizer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

abstract class Rig {

    /** The voice tests extend the rig: each starts from a prepared phone and stops its service. */
    Application app;
    ServiceController<WakeService> service;

    @BeforeClass public static void startServers() throws Exception { servers(); }

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prepare(app);
    }

    @After public void tearDown() { stop(service); }

    String string(int id, Object... args) { return app.getString(id, args); }

    /** Speech bursts queued and not yet read by a microphone. */
    private static final AtomicInteger bursts = new AtomicInteger();

    /** Before a voice test: the model is in place, the microphone may record, apps may be opened. */
    static void prepare(Application app) throws Exception {
        Speak.shutdown();
        WakeService.lastAction = "";
        microphone();
        installModel(app);
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** After a voice test: the last message ends, the service stops, no command is still recording. */
    static void stop(ServiceController<WakeService> service) {
        idleFor(7);
        if (service != null) service.destroy();
        // onDestroy clears running at once, so the loop thread itself is waited for: a wake it
        // heard last posts a command recording, which runs here and not in the next test.
        await(() -> !alive("wake-loop"));
        // A command still being recorded would hear the next test's speaker.
        await(() -> !alive("local-listen"));
    }

    static boolean alive(String thread) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(thread));
    }

    /** The phone has a speech recognition service installed, as most phones do. */
    static void recognitionService(Context c) throws Exception {
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(c.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(c.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /** The app's microphone hears silence, and a burst of speech for each phrase said. */
    static void microphone() {
        Recognizer.clear();
        bursts.set(0);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int frame = -1;
            @Override public int readInShortArray(short[] b, int off, int n, boolean blocking) {
                if (frame < 0 && bursts.get() > 0) { bursts.decrementAndGet(); frame = 0; }
                short level = frame >= 0 && frame < 5 ? (short) 3000 : 0;
                if (frame >= 0 && ++frame >= 20) frame = -1;
                for (int i = 0; i < n; i++) b[off + i] = (short) (i % 2 == 0 ? level : -level);
                pause(5);
                return n;
            }
        });
    }

    static void say(String... phrases) {
        Recognizer.say(phrases);
        bursts.addAndGet(phrases.length);
    }

    /** Every phrase said so far has been heard by a microphone. */
    static boolean heard() { return bursts.get() == 0; }

    static void installModel(Context c) throws Exception { copy(new File("stubs/model"), ModelStore.dir(c)); }

    private static void copy(File from, File to) throws Exception {
        if (!from.isDirectory()) { Files.copy(from.toPath(), to.toPath()); return; }
        to.mkdirs();
        for (File f : from.listFiles()) copy(f, new File(to, f.getName()));
    }

    /** While set, the search worker answers as a server that is down. */
    static volatile boolean searchDown = false;

    /**
     * The search worker (behind a front that can play a server that is down) and a static file
     * server holding the zipped stand-in model.
     */
    static void servers() throws Exception {
        final int port = Integer.getInteger("worker.port");
        stubs.SearchWorker.main(new String[] { String.valueOf(port + 10) });
        try {
            HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            front.createContext("/", ex -> {
                byte[] body = ex.getRequestBody().readAllBytes(), out = new byte[0];
                int code = 503;
                if (!searchDown) {
                    HttpURLConnection c = (HttpURLConnection)
                            new URL("http://127.0.0.1:" + (port + 10) + ex.getRequestURI()).openConnection();
                    c.setRequestMethod(ex.getRequestMethod());
                    if (body.length > 0) { c.setDoOutput(true); c.getOutputStream().write(body); }
                    code = c.getResponseCode();
                    out = (code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
                }
                ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
                ex.getResponseBody().write(out);
                ex.close();
            });
            front.start();
        } catch (BindException alreadyUp) { }
        try {
            HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1",
                    Integer.getInteger("model.port")), 0);
            final byte[] zip = zip(new File("stubs/model"));
            host.createContext("/model.zip", ex -> {
                ex.sendResponseHeaders(200, zip.length);
                ex.getResponseBody().write(zip);
                ex.close();
            });
            host.start();
        } catch (BindException alreadyUp) { }
    }

    private static byte[] zip(File dir) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        for (String path : new String[] { "am/final.mdl", "conf/model.conf" }) {
            out.putNextEntry(new ZipEntry("model/" + path));
            out.write(Files.readAllBytes(new File(dir, path).toPath()));
        }
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Starts the wake loop as DriveActivity does, past the wake debounce counted from boot. Speak
     * keeps when its last utterance ended on that clock, which each test restarts, so that is
     * cleared first.
     */
    static ServiceController<WakeService> listen() throws Exception {
        Field ended = Speak.class.getDeclaredField("endedAt");
        ended.setAccessible(true);
        ended.setLong(null, 0);
        idleFor(10);
        return Robolectric.buildService(WakeService.class, new Intent(WakeService.ACTION_START))
                .create().startCommand(0, 1);
    }

    /** The wake phrase, then one command, as the driver says them; waits until it is handled. */
    static void command(final String text) {
        idleFor(5);
        WakeService.lastHeard = "";
        WakeService.lastAction = "";
        say("أنغامي", text);
        await(() -> text.equals(WakeService.lastHeard));
    }

    /** The phone's speech engine finishes starting. */
    static void voice() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
    }

    /** The question is spoken, then the driver answers it through the system recognizer. */
    static void answer(String words) {
        idleFor(7);
        hear(words);
    }

    /** The system recognizer that is listening hears these words. */
    static void hear(String words) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(words)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    static void await(BooleanSupplier done) {
        long end = System.nanoTime() + 60_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) fail("timed out; last action: " + WakeService.lastAction);
            shadowOf(Looper.getMainLooper()).idle();
            pause(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pause(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
}
