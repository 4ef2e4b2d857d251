/*
 * Shows whether the model is downloaded and whether notification access is granted, with buttons
 * to fetch the model or open the system settings. A Runnable on a main-thread Handler re-reads
 * both states every 800 ms while the screen is resumed. That loop catches changes made elsewhere,
 * such as a finished download or access granted in Settings, without any callback. Download
 * progress from ModelStore is posted back to the main thread before any view is touched.
 */
package com.evravan.anghamivoice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * شاشة التجهيز: تحميل النموذج وإذن قراءة الإشعارات، مع تحديث
 * حالتهم باستمرار طول ما الشاشة ظاهرة.
 */
public class SetupActivity extends Activity {

    private TextView modelStatus, modelProgress;
    private TextView notifStatus;
    private Button modelBtn, notifBtn;

    /**
     * Bound to the main looper, so the refresh loop and the posted download callbacks all run on
     * the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Each run redraws both status rows from current state, then schedules itself again after 800
     * ms.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            boolean hasModel = ModelStore.ready(SetupActivity.this);
            boolean downloading = ModelStore.fetching();

            modelStatus.setText(getString(hasModel ? R.string.setup_model_done : R.string.setup_model_missing));
            modelStatus.setTextColor(getResources().getColor(hasModel ? R.color.accent : R.color.warn));
            // The button is disabled while a download runs; the click handler also checks
            // fetching() for taps that land between ticks.
            modelBtn.setEnabled(!downloading);
            // Once the model exists, the button switches to its "again" label.
            modelBtn.setText(getString(hasModel ? R.string.setup_model_btn_again : R.string.setup_model_btn));

            boolean hasNotif = Media.granted(SetupActivity.this);
            notifStatus.setText(getString(hasNotif ? R.string.setup_notif_done : R.string.setup_notif_missing));
            notifStatus.setTextColor(getResources().getColor(hasNotif ? R.color.accent : R.color.warn));
            notifBtn.setText(getString(hasNotif ? R.string.setup_notif_btn_again : R.string.setup_notif_btn));

            // لازم نعيد الفحص: المستخدم بيرجع للشاشة دي بعد ما يفعل
            // إذن الإشعارات في إعدادات الأندرويد.
            ui.postDelayed(this, 800);
        }
    };

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_setup);

        modelStatus = findViewById(R.id.setupModelStatus);
        modelProgress = findViewById(R.id.setupModelProgress);
        modelBtn = findViewById(R.id.setupModelBtn);
        notifStatus = findViewById(R.id.setupNotifStatus);
        notifBtn = findViewById(R.id.setupNotifBtn);

        modelBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Returns quietly while a download is in progress, so two downloads cannot start
                // at once.
                if (ModelStore.fetching()) return;

                // When space is short, ModelStore.NEED_MB is shown beside freeMb. A negative
                // free value is shown as 0, and no download starts.
                if (!ModelStore.enoughSpace(SetupActivity.this)) {
                    long free = ModelStore.freeMb(SetupActivity.this);
                    modelProgress.setText(getString(R.string.setup_space_short,
                            Digits.of(ModelStore.NEED_MB), Digits.of(Math.max(0L, free))));
                    return;
                }

                ModelStore.Progress cb = new ModelStore.Progress() {
                    // Both callbacks post to ui before setting text, so they work on whatever
                    // thread ModelStore calls them from.
                    @Override public void onProgress(final int pct, String p) {
                        ui.post(new Runnable() { public void run() {
                            modelProgress.setText(getString(R.string.setup_model_busy, Digits.of(pct)));
                        }});
                    }
                    @Override public void onDone(final boolean ok, final String msg) {
                        ui.post(new Runnable() { public void run() {
                            modelProgress.setText(ok ? getString(R.string.setup_model_done)
                                    : getString(R.string.setup_model_failed, msg));
                        }});
                    }
                };
                // Clears the last progress or error text before a new attempt.
                modelProgress.setText("");
                // If the model is already present, downloadActive is called; otherwise ensure is
                // called. Both get the same progress callback.
                if (ModelStore.ready(SetupActivity.this)) {
                    ModelStore.downloadActive(SetupActivity.this, cb);
                } else {
                    ModelStore.ensure(SetupActivity.this, cb);
                }
            }
        });

        notifBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // The action is given as a literal string. If no activity handles it, the
                    // general settings screen opens instead.
                    startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                } catch (Exception e) {
                    startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                }
                // مافيش callback لما يرجع من إعدادات أندرويد، فالـ
                // refresh التلقائي بيلقط التغيير وحده.
            }
        });

        findViewById(R.id.setupDone).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume starts the polling loop right away, and onPause removes the pending run.
        // Nothing polls while the screen is hidden, and repeated resumes never stack extra loops.
        ui.post(refresh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ui.removeCallbacks(refresh);
    }
}
