/*
 * The launcher screen. It shows whether the wake loop is listening, a banner to Setup while the
 * model or notification access is missing, a summary of the active car (odometer, oil, this
 * month's fuel) that opens the car card, buttons to the Drive and Tune screens, and the last
 * listening session's summary with a CSV export of the session history. A main-looper Runnable
 * redraws every second while the screen is resumed, so changes made elsewhere show up.
 */
package com.evravan.anghamivoice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;

/**
 * الشاشة الرئيسية: حالة الاستماع، التجهيز الناقص، ملخص العربية، والتقرير.
 */
public class HomeActivity extends Activity {

    private static final int REQ_BATTERY = 301;

    private TextView state, banner, odo, oil, fuel, battery;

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
        setContentView(R.layout.activity_home);
        state = findViewById(R.id.homeState);
        banner = findViewById(R.id.homeBanner);
        odo = findViewById(R.id.homeOdo);
        oil = findViewById(R.id.homeOil);
        fuel = findViewById(R.id.homeFuel);
        battery = findViewById(R.id.homeBattery);

        banner.setOnClickListener(open(SetupActivity.class));
        findViewById(R.id.homeCar).setOnClickListener(open(CarActivity.class));
        findViewById(R.id.homeGarage).setOnClickListener(open(CarActivity.class));
        findViewById(R.id.homeDrive).setOnClickListener(open(DriveActivity.class));
        findViewById(R.id.wakeTune).setOnClickListener(open(TuneActivity.class));

        findViewById(R.id.batteryReport).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (new Stats(HomeActivity.this).summary().isEmpty()) {
                    toast(getString(R.string.battery_report_empty));
                    return;
                }
                Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("text/csv");
                i.putExtra(Intent.EXTRA_TITLE, "جلسات-" + System.currentTimeMillis() + ".csv");
                try { startActivityForResult(i, REQ_BATTERY); }
                catch (Exception e) { toast(getString(R.string.battery_report_failed)); }
            }
        });
    }

    private View.OnClickListener open(final Class<?> screen) {
        return new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, screen));
            }
        };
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
        state.setText(getString(WakeService.running ? R.string.home_listening : R.string.home_idle));

        int setup = SetupGate.missing(ModelStore.ready(this), Media.granted(this));
        banner.setVisibility(setup == SetupGate.OK ? View.GONE : View.VISIBLE);
        banner.setText(getString(SetupGate.needsModel(setup)
                ? R.string.home_banner_missing : R.string.home_banner_setup));

        CarRecords r = new Car(this).records();
        long now = System.currentTimeMillis();
        odo.setText(r.odometer() > 0 ? getString(R.string.home_odo, Digits.of(r.odometer()))
                : getString(R.string.home_odo_none));
        // kmToOil is -1 without an oil record or a reading, and 0 once the change is due.
        int left = r.kmToOil();
        oil.setText(left < 0 ? getString(R.string.home_oil_unknown)
                : left == 0 ? getString(R.string.home_oil_due)
                : getString(R.string.home_oil, Digits.of(left)));
        double month = r.fuelSpentMonth(now);
        fuel.setText(month > 0 ? getString(R.string.home_fuel, Digits.money(month))
                : getString(R.string.home_fuel_none));

        String summary = new Stats(this).summary();
        battery.setText(summary);
        battery.setVisibility(summary.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        if (req != REQ_BATTERY || result != RESULT_OK || data == null || data.getData() == null) return;
        boolean ok = false;
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            OutputStream out = getContentResolver().openOutputStream(data.getData());
            if (out != null) {
                out.write(new Stats(this).historyCsv(version).getBytes("UTF-8"));
                out.close();
                ok = true;
            }
        } catch (Exception e) { ok = false; }
        toast(getString(ok ? R.string.battery_report_ok : R.string.battery_report_failed));
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
}
