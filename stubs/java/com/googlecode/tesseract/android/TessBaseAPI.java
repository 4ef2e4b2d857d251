/*
 * Stand-in for the tess-two / Tesseract4Android OCR engine (com.googlecode.tesseract.android):
 * its native library is not available here, so this hands the image on to Debian's tesseract
 * program (package tesseract-ocr, /usr/bin/tesseract) and returns what it prints.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TessBaseAPI {

    public static final class PageSegMode {
        public static final int PSM_SINGLE_LINE = 7;
    }

    public static final String VAR_CHAR_WHITELIST = "tessedit_char_whitelist";

    private static final String PROGRAM = "tesseract";

    private String datapath;
    private String language;
    private int psm = 3;
    private final Map<String, String> vars = new LinkedHashMap<String, String>();
    private File png;

    /** datapath is the folder that holds tessdata/. */
    public boolean init(String datapath, String language) {
        if (datapath == null || language == null) return false;
        File data = new File(new File(datapath, "tessdata"), language + ".traineddata");
        if (!data.isFile()) return false;
        this.datapath = datapath;
        this.language = language;
        return true;
    }

    public void setPageSegMode(int mode) { psm = mode; }

    public boolean setVariable(String var, String value) {
        if (var == null || value == null) return false;
        vars.put(var, value);
        return true;
    }

    public void setImage(Bitmap bmp) {
        deleteImage();
        if (bmp == null) return;
        try {
            File f = File.createTempFile("tess", ".png");
            OutputStream out = new FileOutputStream(f);
            try { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); } finally { out.close(); }
            png = f;
        } catch (Exception e) {
            png = null;
        }
    }

    public String getUTF8Text() {
        if (datapath == null || png == null) return "";
        List<String> cmd = new ArrayList<String>();
        cmd.add(PROGRAM);
        cmd.add(png.getAbsolutePath());
        cmd.add("stdout");
        cmd.add("--tessdata-dir");
        cmd.add(new File(datapath, "tessdata").getAbsolutePath());
        cmd.add("-l");
        cmd.add(language);
        cmd.add("--psm");
        cmd.add(String.valueOf(psm));
        for (Map.Entry<String, String> e : vars.entrySet()) {
            cmd.add("-c");
            cmd.add(e.getKey() + "=" + e.getValue());
        }
        Process p = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            p = pb.start();
            p.getOutputStream().close();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            InputStream in = p.getInputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) buf.write(b, 0, n);
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) return "";
            return new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return "";
        } finally {
            if (p != null) p.destroy();
        }
    }

    public void end() {
        deleteImage();
        datapath = null;
        language = null;
        vars.clear();
    }

    private void deleteImage() {
        if (png != null) png.delete();
        png = null;
    }
}
