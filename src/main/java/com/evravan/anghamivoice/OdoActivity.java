/*
 * Screen where the user enters a new odometer reading and returns it to the caller. A camera shot
 * or a picked image ends in readPhoto, which keeps a copy, shows a preview and runs OCR on a
 * background thread to pre-fill the field. Speech goes through ArabicNumbers, and the minus and
 * plus buttons change the typed value by one. Every edit clears confirmed and redraws the
 * difference from lastKm. Save checks the value against lastKm: an unlikely reading shows a
 * warning first, and a second tap saves it anyway.
 */
package com.evravan.anghamivoice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/** Scan the odometer, fix the number, hand it back.
 *
 *  The number can come from a photo (camera or picked), from speech, or be typed
 *  and nudged; the result is only returned once the user saves it.
 *
 *  Call with startActivityForResult; the result carries EXTRA_KM and EXTRA_PHOTO. */
public class OdoActivity extends Activity {

    /**
     * The reading is returned as a plain decimal string from String.valueOf.
     */
    public static final String EXTRA_KM = "km";
    /**
     * The photo path is empty when no photo was read. The same key also stores the path in the
     * saved instance state.
     */
    public static final String EXTRA_PHOTO = "photo";

    /**
     * These codes tell onActivityResult whether a result came from the camera or from the picker.
     */
    private static final int REQ_CAMERA = 101;
    private static final int REQ_PICK = 102;

    private ImageView shot;
    private EditText number;
    private TextView hint;
    private TextView diff;
    private TextView warn;
    private Button shoot;
    private Button pick;
    private Button save;

    private SpeechRecognizer speak;

    private int lastKm = 0;                 // last stored odometer reading
    private long lastAt = 0L;

    /**
     * Absolute path of the kept copy of the photo; it stays empty until readPhoto succeeds.
     */
    private String photoPath = "";
    /**
     * Set true once a warning has been shown. The text watcher clears it on every edit, so a
     * changed number is checked again.
     */
    private boolean confirmed = false;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_odo);

        shot = findViewById(R.id.odoShot);
        number = findViewById(R.id.odoNumber);
        hint = findViewById(R.id.odoHint);
        diff = findViewById(R.id.odoDiff);
        warn = findViewById(R.id.odoWarn);
        shoot = findViewById(R.id.odoShoot);
        pick = findViewById(R.id.odoPick);
        save = findViewById(R.id.odoSave);

        // Read once per screen. A value of 0 means no earlier reading, which turns off both the
        // save warnings and the difference display.
        lastKm = lastReading();

        number.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // setText from OCR, speech, nudge and restore also lands here, so those changes
                // clear the warning state too.
                confirmed = false;
                showDiff();
            }
        });
        // With an empty field this clears the difference text.
        showDiff();

        shoot.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { takePhoto(); }
        });

        // A picked photo is read the same way as one taken here.
        pick.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pickPhoto(); }
        });

        findViewById(R.id.odoSpeak).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { listenForNumber(); }
        });

        findViewById(R.id.odoMinus).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { nudge(-1); }
        });
        findViewById(R.id.odoPlus).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { nudge(+1); }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // -1 means the field holds no usable digits.
                long km = typedNumber();
                if (km < 0) {
                    hint.setText(getString(R.string.odo_need_number));
                    return;
                }
                // warn once on an unlikely reading; a second tap saves it anyway
                if (!confirmed && lastKm > 0) {
                    // Example: lastKm = 52000 and km = 51000 show the low warning. A second tap
                    // with the same text finds confirmed true and saves.
                    if (km < lastKm) {
                        warn.setText(getString(R.string.odo_gate_low, Digits.of(lastKm)));
                        warn.setVisibility(View.VISIBLE);
                        confirmed = true;
                        return;
                    }
                    // Example: lastKm = 52000 and km = 54500 give a gap of 2500, over the 2000
                    // limit, so the warning shows Digits.of(2500).
                    if (km - lastKm > 2000) {
                        warn.setText(getString(R.string.odo_gate_jump, Digits.of(km - lastKm)));
                        warn.setVisibility(View.VISIBLE);
                        confirmed = true;
                        return;
                    }
                }
                Intent out = new Intent();
                out.putExtra(EXTRA_KM, String.valueOf(km));
                out.putExtra(EXTRA_PHOTO, photoPath);
                setResult(RESULT_OK, out);
                finish();
            }
        });

        findViewById(R.id.odoCancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setResult(RESULT_CANCELED); finish(); }
        });
    }

    private void takePhoto() {
        Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full-size image to this uri; on return the file is read from
        // PhotoProvider.target.
        cam.putExtra(MediaStore.EXTRA_OUTPUT, PhotoProvider.uriFor(this));
        // These flags let the camera app write to the uri.
        cam.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // resolveActivity is null when no installed app can take the picture.
        if (cam.resolveActivity(getPackageManager()) == null) {
            hint.setText(getString(R.string.odo_no_camera));
            return;
        }
        try { startActivityForResult(cam, REQ_CAMERA); }
        catch (Throwable t) { hint.setText(getString(R.string.odo_no_camera)); }
    }

    private void pickPhoto() {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // CATEGORY_OPENABLE limits the picker to items that can be opened as a stream, which
        // copyInto needs.
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("image/*");
        try { startActivityForResult(pick, REQ_PICK); }
        catch (Throwable t) { hint.setText(getString(R.string.odo_pick_failed)); }
    }

    @Override protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        // A cancelled or failed camera or picker leaves the field and photo unchanged.
        if (code != RESULT_OK) return;
        if (req == REQ_CAMERA) {
            readPhoto(PhotoProvider.target(this));
        } else if (req == REQ_PICK && data != null && data.getData() != null) {
            copyInto(data.getData());
        }
    }

    /** The picker hands out a content uri, the camera a file. Everything
     *  downstream works on a File, so a picked photo is copied into the cache. */
    private void copyInto(Uri u) {
        try {
            // The timestamp name keeps repeated picks from overwriting one another.
            File out = new File(getCacheDir(), "odo-pick-" + System.currentTimeMillis() + ".jpg");
            try (InputStream in = getContentResolver().openInputStream(u);
                 FileOutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            }
            // readPhoto makes a second, lasting copy under files/odo.
            readPhoto(out);
        } catch (Throwable t) {
            hint.setText(getString(R.string.odo_pick_failed));
        }
    }

    /** Copy the photo into the app's own "odo" folder; falls back to the
     *  original file when the copy fails. */
    private File keepPhoto(File shot) {
        try {
            File dir = new File(getFilesDir(), "odo");
            // If the folder cannot be made, opening the output throws and the original file is
            // returned instead.
            if (!dir.exists()) dir.mkdirs();
            File kept = new File(dir, "odo-" + System.currentTimeMillis() + ".jpg");
            try (InputStream in = new FileInputStream(shot);
                 FileOutputStream out = new FileOutputStream(kept)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return kept;
        } catch (Throwable t) {
            // photoPath then points at the cache copy or the camera target itself.
            return shot;
        }
    }

    private void readPhoto(File taken) {
        // no usable file: report the failure and leave the field as it is
        if (taken == null || !taken.exists() || taken.length() == 0) {
            hint.setText(getString(R.string.odo_failed));
            return;
        }
        // The preview, OCR and result all use the kept copy, not the file the camera or picker
        // produced.
        File file = keepPhoto(taken);
        photoPath = file.getAbsolutePath();

        // The preview is a downsampled decode; OCR decodes the full file again on its own.
        shot.setImageBitmap(decodeSmall(photoPath));
        shot.setVisibility(View.VISIBLE);
        // Save becomes visible once there is a photo, before OCR has finished.
        save.setVisibility(View.VISIBLE);
        hint.setText(getString(R.string.odo_reading));

        // Tesseract setup and recognition block, so they run off the UI thread. The result is
        // posted back with runOnUiThread because the views may only be touched there.
        new Thread(new Runnable() {
            @Override public void run() {
                final String guess = Ocr.readOdometer(OdoActivity.this, photoPath);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // An empty guess leaves whatever the user had typed. Parsing before
                        // setNumber drops leading zeros, so "0123456" is shown as
                        // Digits.of(123456).
                        if (!guess.isEmpty()) {
                            // pre-fill only; the user still confirms
                            try { setNumber(Long.parseLong(guess)); }
                            catch (Exception e) { number.setText(guess); }
                        }
                        hint.setText(guess.isEmpty()
                            ? getString(R.string.odo_guess_failed)
                            : getString(R.string.odo_guess_ok));
                        number.requestFocus();
                    }
                });
            }
        }, "odo-ocr").start();
    }

    private void nudge(int delta) {
        long cur = typedNumber();
        // An empty field becomes 1 on plus and 0 on minus. Otherwise the value is clamped at 0, so
        // 0 minus 1 stays 0.
        setNumber(cur < 0 ? (delta > 0 ? 1 : 0) : Math.max(0, cur + delta));
    }

    private long typedNumber() {
        // Keeps only ASCII and Arabic-Indic digits, so spaces, separators or units around the
        // number are removed before parsing.
        String s = number.getText().toString().replaceAll("[^0-9٠-٩]", "");
        if (s.isEmpty()) return -1;
        // accept Arabic digits too: the keyboard may be set to Arabic
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The Arabic-Indic digits are a contiguous run like ASCII, so shifting by the offset
            // maps, for example, '٥' to '5'.
            if (c >= '٠' && c <= '٩') c = (char) (c - '٠' + '0');
            out.append(c);
        }
        // A digit string too long for a long fails to parse and counts as empty (-1).
        try { return Long.parseLong(out.toString()); }
        catch (Exception e) { return -1; }
    }

    private Bitmap decodeSmall(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        int sample = 1;
        while (o.outWidth / (sample * 2) >= 1000) sample *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, o2);
    }

    private void setNumber(long km) {
        number.setText(Digits.of(km));
    }

    /** Say the number in Egyptian Arabic; the recognizer is created once and reused. */
    private void listenForNumber() {
        // stop Bluetooth SCO before listening
        AudioRoute.stopSco(this);

        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            hint.setText(getString(R.string.odo_speak_failed));
            return;
        }
        // Created on first use and reused for later taps; onDestroy cancels and destroys it.
        if (speak == null) {
            speak = SpeechRecognizer.createSpeechRecognizer(this);
            speak.setRecognitionListener(new RecognitionListener() {
                @Override public void onResults(Bundle results) {
                    ArrayList<String> words = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    String said = (words != null && !words.isEmpty()) ? words.get(0) : "";
                    // Only the top alternative is parsed, and a value of 0 or less counts as not
                    // understood.
                    long km = ArabicNumbers.parse(said);
                    if (km > 0) {
                        setNumber(km);
                        // Shows Save, as a photo does, since speech alone can supply the number.
                        save.setVisibility(View.VISIBLE);
                        hint.setText(getString(R.string.odo_speak_heard, said));
                    } else {
                        hint.setText(getString(R.string.odo_speak_failed));
                    }
                }
                @Override public void onError(int error) {
                    hint.setText(getString(R.string.odo_speak_failed));
                }
                @Override public void onReadyForSpeech(Bundle p) {}
                @Override public void onBeginningOfSpeech() {}
                @Override public void onRmsChanged(float f) {}
                @Override public void onBufferReceived(byte[] b) {}
                @Override public void onEndOfSpeech() {}
                @Override public void onPartialResults(Bundle p) {}
                @Override public void onEvent(int t, Bundle p) {}
            });
        }
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG");
        // Up to three alternatives are requested, but onResults reads only the first.
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        // Asks for on-device recognition where the recognizer supports it.
        i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        hint.setText(getString(R.string.odo_speak_now));
        try { speak.startListening(i); }
        catch (Exception e) { hint.setText(getString(R.string.odo_speak_failed)); }
    }

    // keep the photo and the typed number across a configuration change
    @Override protected void onSaveInstanceState(Bundle s) {
        super.onSaveInstanceState(s);
        s.putString(EXTRA_PHOTO, photoPath);
        // The raw field text is saved, so whatever was typed, digits or not, comes back as it was.
        s.putString("typed", number.getText().toString());
    }

    @Override protected void onRestoreInstanceState(Bundle s) {
        super.onRestoreInstanceState(s);
        photoPath = s.getString(EXTRA_PHOTO, "");
        String typed = s.getString("typed", "");
        // setText fires the watcher, so after a rotation confirmed is cleared and the difference
        // is redrawn.
        if (!typed.isEmpty()) number.setText(typed);
        // The preview is rebuilt only if the kept file still exists.
        if (!photoPath.isEmpty() && new File(photoPath).exists()) {
            shot.setImageBitmap(decodeSmall(photoPath));
            shot.setVisibility(View.VISIBLE);
        }
    }

    private int lastReading() {
        // Any failure while reading the stored records counts as no earlier reading (0).
        try { return new Car(this).records().odometer(); }
        catch (Exception e) { return 0; }
    }

    private void showDiff() {
        // Returns quietly if the layout has no difference view.
        if (diff == null) return;
        long km = typedNumber();
        if (km < 0) { diff.setText(""); return; }
        if (lastKm <= 0) { diff.setText(getString(R.string.odo_diff_first)); return; }
        long d = km - lastKm;
        // Uses a true minus sign, not a hyphen. Example: lastKm = 52000 and km = 51800 give d =
        // -200, shown as "−" followed by Digits.of(200).
        String sign = d >= 0 ? "+" : "−";
        diff.setText(getString(R.string.odo_diff, sign + Digits.of(Math.abs(d)), ""));
    }

    @Override protected void onPause() {
        super.onPause();
        // Stops any listening in progress when the screen leaves the foreground.
        try { if (speak != null) speak.cancel(); } catch (Exception ignored) {}
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        try {
            // Destroying frees the recognizer, and clearing the field means a later
            // listenForNumber would create a new one.
            if (speak != null) { speak.cancel(); speak.destroy(); speak = null; }
        } catch (Exception ignored) {}
    }
}
