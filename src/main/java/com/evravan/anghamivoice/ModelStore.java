/*
 * Keeps the offline recognizer's Arabic model under the app's files dir. ready is true only for a
 * complete unpacked model (its acoustic model and its config are both there). A download fetches
 * the zip over HTTP into the cache, unpacks it into a temporary folder and only then moves it into
 * place, so a failed or partial download never counts as ready. One download runs at a time, on
 * its own thread; Progress is called from that thread. The address is the public model's unless
 * the Java system property anghami.model.url names another (a run points it at this machine).
 */
package com.evravan.anghamivoice;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The Vosk model on disk, and its download. */
public class ModelStore {

    public interface Progress { void onProgress(int pct, String text); void onDone(boolean ok, String msg); }

    private static final String URL_DEFAULT =
            "https://alphacephei.com/vosk/models/vosk-model-ar-mgb2-0.4.zip";
    /** What the unpacked model and its zip need on disk, the figure SetupActivity shows. */
    public static final long NEED_MB = 430;

    private static volatile boolean fetching = false;

    public static File dir(Context c) { return new File(c.getFilesDir(), "vosk-model"); }

    public static boolean ready(Context c) { return complete(dir(c)); }

    private static boolean complete(File d) {
        return new File(d, "am/final.mdl").isFile() && new File(d, "conf/model.conf").isFile();
    }

    public static boolean fetching() { return fetching; }

    public static long freeMb(Context c) { return c.getFilesDir().getUsableSpace() / (1024 * 1024); }

    public static boolean enoughSpace(Context c) { return freeMb(c) >= NEED_MB; }

    /** Downloads the model when it isn't ready; otherwise reports done at once. */
    public static void ensure(Context c, Progress cb) {
        if (ready(c)) { cb.onDone(true, ""); return; }
        download(c, cb);
    }

    /** Downloads the model again and replaces the one in place. */
    public static void downloadActive(Context c, Progress cb) { download(c, cb); }

    private static synchronized void download(final Context c, final Progress cb) {
        if (fetching) return;
        fetching = true;
        new Thread(new Runnable() { public void run() {
            try {
                fetch(c, cb);
                cb.onDone(true, "");
            } catch (Exception e) {
                cb.onDone(false, String.valueOf(e.getMessage()));
            } finally {
                fetching = false;
            }
        } }, "model-download").start();
    }

    private static void fetch(Context c, Progress cb) throws Exception {
        File zip = new File(c.getCacheDir(), "vosk-model.zip");
        HttpURLConnection conn = (HttpURLConnection)
                new URL(System.getProperty("anghami.model.url", URL_DEFAULT)).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
            long total = conn.getContentLengthLong();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(zip);
            byte[] buf = new byte[65536];
            long got = 0;
            int n, shown = -1;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                got += n;
                int pct = total > 0 ? (int) (got * 100 / total) : 0;
                if (pct != shown) { shown = pct; cb.onProgress(pct, Digits.of(got / (1024 * 1024)) + " MB"); }
            }
            out.close();
            in.close();
        } finally { conn.disconnect(); }

        File tmp = new File(c.getFilesDir(), "vosk-model.part");
        delete(tmp);
        ZipInputStream zin = new ZipInputStream(new java.io.FileInputStream(zip));
        byte[] buf = new byte[65536];
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            File f = new File(tmp, e.getName());
            if (e.isDirectory()) { f.mkdirs(); continue; }
            f.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(f);
            for (int n; (n = zin.read(buf)) > 0; ) out.write(buf, 0, n);
            out.close();
        }
        zin.close();
        zip.delete();
        // The zip may hold the model itself or one folder around it.
        File root = tmp;
        File[] kids = tmp.listFiles();
        if (!complete(root) && kids != null && kids.length == 1) root = kids[0];
        if (!complete(root)) { delete(tmp); throw new Exception("not a model"); }
        File old = new File(c.getFilesDir(), "vosk-model.old");
        delete(old);
        dir(c).renameTo(old);
        if (!root.renameTo(dir(c))) { old.renameTo(dir(c)); throw new Exception("move failed"); }
        delete(old);
        delete(tmp);
    }

    private static void delete(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) delete(k);
        f.delete();
    }
}
