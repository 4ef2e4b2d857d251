/*
 * Lets the user check how the wake phrase is heard. Record takes one utterance through
 * LocalListen; the screen shows what was heard and whether WakeWord accepts it. When it doesn't,
 * Teach stores the heard word as a pair with the wake word and saves every taught pair in the
 * stats preferences under wake_pairs, where WakeService loads them when it starts.
 */
package com.evravan.anghamivoice;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * ضبط كلمة التنبيه: تسجيل، حكم، وتعليم.
 */
public class TuneActivity extends Activity {

    private TextView status, heard, verdict;
    private View teach;
    private String lastText = "";

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_tune);
        status = findViewById(R.id.tuneStatus);
        heard = findViewById(R.id.tuneHeard);
        verdict = findViewById(R.id.tuneVerdict);
        teach = findViewById(R.id.tuneTeach);

        findViewById(R.id.tuneRecord).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { record(); }
        });
        teach.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { teach(); }
        });
        findViewById(R.id.tuneBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
    }

    private void record() {
        status.setText(getString(R.string.tune_recording));
        verdict.setText("");
        teach.setVisibility(View.GONE);
        LocalListen.once(this, new LocalListen.Done() {
            @Override public void onText(String text) {
                lastText = text;
                status.setText("");
                heard.setText(getString(R.string.tune_what_heard, text));
                boolean ok = WakeWord.matches(text);
                verdict.setText(getString(ok ? R.string.tune_ok : R.string.tune_failed));
                teach.setVisibility(ok ? View.GONE : View.VISIBLE);
            }
            @Override public void onFail(String reason) { status.setText(reason); }
        });
    }

    private void teach() {
        SharedPreferences p = getSharedPreferences("anghami_voice_stats", MODE_PRIVATE);
        // The saved pairs are loaded first, so teaching adds to them rather than replacing them.
        Arabic.loadPairs(p.getString("wake_pairs", ""));
        if (Arabic.addPair(lastText, WakeWord.WORD) == null) {
            status.setText(getString(R.string.tune_teach_failed));
            return;
        }
        p.edit().putString("wake_pairs", Arabic.pairsCsv()).apply();
        status.setText(getString(R.string.tune_taught));
        teach.setVisibility(View.GONE);
    }
}
