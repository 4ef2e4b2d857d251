/*
 * The driving screen. The big microphone starts the wake loop when it isn't running: it first asks
 * the runtime permissions the voice commands use, opens the overlay-permission screen when apps
 * can't be opened from the background, then starts WakeService in the foreground; while it runs,
 * a tap stops it. Live lines (state, last heard, last action, song, navigation, audio route,
 * reset steps and diagnostics) are redrawn about once a second while the screen is resumed.
 * Pause/play and next drive the active player, or open the notification-access settings when
 * the app may not see media sessions. BackToApp brings this screen back after another app opens.
 */
package com.evravan.anghamivoice;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * شاشة السواقة: زرار المايك وسطور الحالة وأزرار الميديا.
 */
public class DriveActivity extends Activity {

    private static final int REQ_PERMS = 401;
    /** What the manifest lists and the voice commands use; recording is the one listening needs. */
    private static final String[] PERMS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.SEND_SMS, Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS };

    private ImageView micIcon;
    private TextView micLabel, state, heard, did, song, nav, route, steps, diag;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            fill();
            ui.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_drive);
        micIcon = findViewById(R.id.driveMicIcon);
        micLabel = findViewById(R.id.driveMicLabel);
        state = findViewById(R.id.driveState);
        heard = findViewById(R.id.driveHeard);
        did = findViewById(R.id.driveDid);
        song = findViewById(R.id.driveSong);
        nav = findViewById(R.id.driveNav);
        route = findViewById(R.id.driveRoute);
        steps = findViewById(R.id.audioSteps);
        diag = findViewById(R.id.diagLine);

        findViewById(R.id.driveMic).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (WakeService.running) stopListening(); else startListening(true);
                fill();
            }
        });
        findViewById(R.id.drivePause).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!Media.granted(DriveActivity.this)) { Actions.openNotificationSettings(DriveActivity.this); return; }
                boolean ok = Media.playing(DriveActivity.this) ? Media.pause(DriveActivity.this)
                        : Media.play(DriveActivity.this);
                if (!ok) toast(getString(R.string.media_no_session));
            }
        });
        findViewById(R.id.driveNextSong).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!Media.granted(DriveActivity.this)) { Actions.openNotificationSettings(DriveActivity.this); return; }
                if (!Media.next(DriveActivity.this)) toast(getString(R.string.media_no_session));
            }
        });
        findViewById(R.id.driveExit).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (WakeService.running) stopListening();
                finish();
            }
        });
    }

    /** ask is false when coming back from the permission dialog, so it is not shown again. */
    private void startListening(boolean ask) {
        List<String> missing = new ArrayList<String>();
        for (String p : PERMS) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (ask && !missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), REQ_PERMS);
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return;
        if (!Actions.canLaunchFromBackground(this)) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception ignored) { }
        }
        startForegroundService(new Intent(this, WakeService.class).setAction(WakeService.ACTION_START));
    }

    private void stopListening() {
        startService(new Intent(this, WakeService.class).setAction(WakeService.ACTION_STOP));
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        super.onRequestPermissionsResult(req, perms, results);
        if (req == REQ_PERMS) startListening(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ui.post(refresh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ui.removeCallbacks(refresh);
    }

    private void fill() {
        boolean running = WakeService.running;
        String problem = WakeService.lastProblem;
        micIcon.setImageResource(running ? R.drawable.mic_listening
                : !problem.isEmpty() ? R.drawable.mic_error : R.drawable.mic_ready);
        micLabel.setText(getString(running ? R.string.drive_stop : R.string.drive_start));
        state.setText(running ? getString(R.string.drive_state_busy)
                : !problem.isEmpty() ? getString(R.string.drive_state_error, problem)
                : getString(R.string.drive_state_ready));
        heard.setText(WakeService.lastHeard.isEmpty() ? getString(R.string.drive_heard_none)
                : getString(R.string.drive_last_heard, WakeService.lastHeard));
        did.setText(WakeService.lastAction.isEmpty() ? ""
                : getString(R.string.drive_last_did, WakeService.lastAction));
        String playing = Media.nowPlaying(this);
        song.setText(playing.isEmpty() ? getString(R.string.drive_song_none) : playing);
        String line = NavInfo.last();
        nav.setText(line.isEmpty() ? getString(R.string.drive_nav_none) : line);
        route.setText(AudioRoute.describe(this));
        steps.setText(AudioRoute.stepsArabic(this));
        diag.setText(Diag.line(this));
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
}
