/*
 * Turns a photo into an odometer figure on the device with Tesseract. prepare copies the language
 * data from the app's assets into a tessdata folder under the files directory; readOdometer then
 * starts Tesseract at that location, feeds it the enlarged middle band of the photo and passes the
 * text to OdoText for cleanup. Each call makes its own TessBaseAPI and always ends it. Every
 * failure, from copying the data to decoding the image or running recognition, comes back as an
 * empty string rather than an exception.
 */
package com.evravan.anghamivoice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** Reads the odometer number off a photo, on the phone.
 *
 *  Only the middle band of the photo is read, as a single line of digits. */
public class Ocr {

    /**
     * Static, so it is shared by every caller in the process; it is set only after a complete copy
     * has been written.
     */
    private static boolean copied = false;

    private static final String LANG = "eng";

    /** Put the language file where Tesseract can read it.
     *
     *  Tesseract wants a real file, so the asset is copied into the files dir.
     *  The file is tested for size and not only for existence. */
    private static synchronized boolean prepare(Context ctx) {
        try {
            File dir = new File(ctx.getFilesDir(), "tessdata");
            File dst = new File(dir, LANG + ".traineddata");
            // The copy is written under a temporary name and renamed only once complete, so a copy
            // that stopped partway never stands under the final name.
            if (dst.exists() && dst.length() > 100_000) return true;
            if (!dir.exists() && !dir.mkdirs()) return false;

            File part = new File(dir, LANG + ".traineddata.part");
            try (InputStream in = ctx.getAssets().open("tessdata/" + LANG + ".traineddata");
                 FileOutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            if (!part.renameTo(dst)) return false;
            copied = true;
            return true;
        } catch (Exception e) {
            // Any I/O failure reports false, and readOdometer then returns an empty string.
            return false;
        }
    }

    /** Read the number on the photo and give back digits only ("" when nothing).
     *
     *  PSM 7: one line of text, with a digits-only whitelist. */
    public static String readOdometer(Context ctx, String imagePath) {
        if (!prepare(ctx)) return "";
        TessBaseAPI tess = new TessBaseAPI();
        try {
            // Tesseract is given the parent of the tessdata folder, which is the files directory
            // itself.
            File tessRoot = new File(ctx.getFilesDir(), "");
            if (!tess.init(tessRoot.getAbsolutePath(), LANG)) return "";
            tess.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SINGLE_LINE);
            tess.setVariable(TessBaseAPI.VAR_CHAR_WHITELIST, "0123456789");

            Bitmap photo = BitmapFactory.decodeFile(imagePath);
            // decodeFile gives null for a missing or non-image file.
            if (photo == null) return "";

            tess.setImage(middleBand(photo));
            return digits(tess.getUTF8Text());

        } catch (Throwable t) {
            return "";
        } finally {
            // Runs on every path, including the early returns above, so the native engine is
            // always released.
            try { tess.end(); } catch (Throwable ignored) {}
        }
    }

    /** The vertical middle third of the photo, enlarged up to four times
     *  so that the band is about 1600 pixels wide. */
    static Bitmap middleBand(Bitmap photo) {
        int w = photo.getWidth();
        int h = photo.getHeight();
        // Example: h = 3000 gives bandH = 1000 and y0 = 1000; h = 2 gives bandH = 1 and y0 = 0.
        int bandH = Math.max(1, h / 3);
        int y0 = (h - bandH) / 2;
        Bitmap band = Bitmap.createBitmap(photo, 0, y0, w, bandH);

        // Integer division picks the factor: w = 400 gives 4 (1600 wide), w = 500 gives 3 (1500
        // wide), and w = 1000 gives 1. Any width above 1600 gives 0, which is lifted to 1, so
        // there is no scaling.
        int scale = Math.max(1, Math.min(4, 1600 / Math.max(1, w)));
        if (scale == 1) return band;
        return Bitmap.createScaledBitmap(band, w * scale, bandH * scale, true);
    }

    /** Turns the OCR text into odometer digits. */
    static String digits(String raw) {
        return OdoText.digits(raw);
    }
}
