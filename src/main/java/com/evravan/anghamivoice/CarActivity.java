/*
 * Shows the active car's figures and lets the driver record an odometer reading, export a PDF
 * report, and switch or add cars. Every figure is read fresh from a new Car and its CarRecords in
 * fill(). fill() runs from onCreate, again from onResume, and after any change, so the screen
 * never keeps its own copy of the data. The odometer and PDF flows go out through
 * startActivityForResult and come back in onActivityResult, told apart by REQ_ODO and REQ_PDF.
 * Figures that are zero or missing show a dash instead of a number.
 */
package com.evravan.anghamivoice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The car card: odometer, spending, usage, oil, range, service and parts, plus the odometer photo
 * and the PDF report.
 */
public class CarActivity extends Activity {

    /**
     * The request codes only need to differ from each other, so that onActivityResult can tell the
     * odometer flow from the PDF flow.
     */
    private static final int REQ_ODO = 95;
    private static final int REQ_PDF = 94;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_car);
        // Android calls onResume right after onCreate, so a first start fills the card twice.
        fill();

        findViewById(R.id.carBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });
        findViewById(R.id.carRecords).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CarActivity.this, RecordsActivity.class));
            }
        });
        findViewById(R.id.carOdoPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The launch is wrapped so that a failure to start OdoActivity shows the no-camera
                // toast instead of crashing.
                try {
                    startActivityForResult(new Intent(CarActivity.this, OdoActivity.class), REQ_ODO);
                } catch (Exception e) { toast(getString(R.string.odo_no_camera)); }
            }
        });
        findViewById(R.id.carPdf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CREATE_DOCUMENT lets the user pick where the PDF goes, and the chosen URI
                // comes back under REQ_PDF. The millisecond timestamp keeps each export's
                // suggested name distinct.
                Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("application/pdf");
                i.putExtra(Intent.EXTRA_TITLE, "عربيتي-" + System.currentTimeMillis() + ".pdf");
                try { startActivityForResult(i, REQ_PDF); }
                catch (Exception e) { toast(getString(R.string.car_pdf_failed)); }
            }
        });
    }

    /**
     * Refilling on resume picks up anything changed in RecordsActivity while this screen was
     * hidden.
     */
    @Override
    protected void onResume() { super.onResume(); fill(); }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // The km text goes through Digits.parse, so "45,200" becomes 45200, and text with no
        // digits gives -1; the check below rejects that along with 0.
        if (code == REQ_ODO && result == RESULT_OK && data != null) {
            long km = Digits.parse(data.getStringExtra("km"));
            String photo = data.getStringExtra("photo");
            if (km <= 0) { toast(getString(R.string.odo_need_number)); return; }
            Car car = new Car(this);
            // With a photo, the reading is stored through addOdo together with the photo; without
            // one, only setOdometer is called. Either way the early return skips the PDF branch.
            if (photo != null && !photo.isEmpty()) {
                car.addOdo((int) km, photo);
                toast(getString(R.string.car_odo_saved_photo, Digits.of(km)));
            } else {
                car.setOdometer((int) km);
                toast(getString(R.string.car_odo_saved_nophoto, Digits.of(km)));
            }
            fill();
            return;
        }
        // The report is written straight into the stream of the URI the user picked. Any
        // exception, or a null stream, leaves ok false and shows the failure toast.
        if (result == RESULT_OK && code == REQ_PDF && data != null && data.getData() != null) {
            boolean ok = false;
            try {
                Car car = new Car(this);
                OutputStream os = getContentResolver().openOutputStream(data.getData());
                if (os != null) {
                    ok = PdfReport.write(os, car.records(), car.records().name, System.currentTimeMillis());
                    os.close();
                }
            } catch (Exception e) { ok = false; }
            toast(getString(ok ? R.string.car_pdf_ok : R.string.car_pdf_failed));
        }
    }

    /**
     * Rebuilds every figure on the card from a new Car and its records. now is taken once, so the
     * month, year, parts-due and chart figures all use the same instant.
     */
    private void fill() {
        Car car = new Car(this);
        CarRecords records = car.records();
        long now = System.currentTimeMillis();

        chips(car);

        // The gauge — one big number, kilometres
        if (records.odometer() > 0) {
            value(R.id.carOdo, Digits.of(records.odometer()), getString(R.string.unit_km));
        } else {
            row(R.id.carOdo, "—");
        }
        // The updated line shows the newest timestamp among the odometer entries, not the last one
        // in the list. With no entries it stays 0 and the line is blank.
        long updated = 0;
        for (CarRecords.Odo o : records.odos) if (o.at > updated) updated = o.at;
        row(R.id.carOdoUpdated,
                updated == 0 ? "" : getString(R.string.car_odo_updated, date(updated)));

        // Spending
        if (records.fuelSpentMonth(now) > 0) {
            value(R.id.carMonth, Digits.money(records.fuelSpentMonth(now)), getString(R.string.unit_egp));
        } else row(R.id.carMonth, "—");
        if (records.spentYear(now) > 0) {
            value(R.id.carYear, Digits.money(records.spentYear(now)), getString(R.string.unit_egp));
        } else row(R.id.carYear, "—");

        // Usage
        boolean[] exact = new boolean[1];
        // kmPerLiterBest reports through the one-element array whether the figure is exact, which
        // picks the full or the partial label. A non-positive value shows a dash. A suspect
        // full-to-full reading replaces even a positive number with the warning text.
        double l = records.kmPerLiterBest(exact);
        boolean suspect = records.fullToFullSuspect();
        row(R.id.carKmPerLLabel,
                exact[0] ? getString(R.string.car_l_kmpl) : getString(R.string.car_l_kmpl_partial));
        if (l <= 0) {
            row(R.id.carKmPerL, "—");
        } else if (suspect) {
            row(R.id.carKmPerL, getString(R.string.car_kmpl_suspect));
        } else {
            value(R.id.carKmPerL, Digits.of1(l), getString(R.string.unit_kmpl));
        }
        if (records.costPerKm() > 0) {
            value(R.id.carCostKm, Digits.of2(records.costPerKm()), getString(R.string.unit_egp_km));
        } else row(R.id.carCostKm, "—");

        // Oil
        if (records.lastOil() == null) {
            // No oil record is checked before kmToOil. A negative kmToOil is shown as "no reading"
            // rather than as a distance.
            row(R.id.carOil, getString(R.string.car_oil_none));
        } else if (records.kmToOil() < 0) {
            row(R.id.carOil, getString(R.string.car_oil_no_reading));
        } else {
            int days = records.daysToOil(now);
            row(R.id.carOil, getString(R.string.car_oil_left, Digits.of(records.kmToOil()),
                    Digits.of(records.kmSinceOil()), days < 0 ? getString(R.string.car_days_unknown)
                    : getString(R.string.car_days, String.valueOf(days))));
        }

        // Range
        double range = records.estimatedRangeKm();
        // Three cases: a positive range is rounded to whole km (312.6 becomes 313), a negative one
        // shows the unknown text, and exactly zero shows a dash.
        if (range > 0) {
            row(R.id.carRange, getString(R.string.car_range_est, Digits.of(Math.round(range))));
        } else if (range < 0) {
            row(R.id.carRange, getString(R.string.car_range_unknown));
        } else {
            row(R.id.carRange, "—");
        }

        // Service + parts
        CarRecords.Service last = records.lastService();
        row(R.id.carService, last == null ? getString(R.string.car_service_none)
                : getString(R.string.car_service_last, last.item, Digits.money(last.total())));

        // Due parts are joined with " · ", so parts A and B give "A · B". Only when nothing is due
        // does the row fall back to the count of parts in an unknown state, or to the none text.
        java.util.List<String> due = records.partsDue(now);
        if (!due.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String s : due) {
                if (sb.length() > 0) sb.append(" · ");
                sb.append(s);
            }
            row(R.id.carParts, getString(R.string.car_parts_due, sb.toString()));
        } else {
            java.util.List<String> unknown = records.partsUnknown();
            row(R.id.carParts, unknown.isEmpty() ? getString(R.string.car_parts_none)
                    : getString(R.string.car_parts_unknown_count, Digits.of(unknown.size())));
        }

        // The chart may be absent from the layout; when present, it gets the spend of the six
        // months ending at now.
        MonthChart chart = findViewById(R.id.carChart);
        if (chart != null) chart.setValues(records.spendPerMonth(6, now));
    }

    /** The car chips with the "add a car" button at the end. */
    private void chips(Car car) {
        // The chip row is rebuilt from scratch on every fill, so the old buttons are removed
        // first. The active name is put in front when carNames lacks it, so at least one chip
        // always exists and the active car is always shown. A tap refills only when switchTo
        // reports success.
        LinearLayout row = findViewById(R.id.carChips);
        if (row == null) return;
        row.removeAllViews();

        String active = car.activeName();
        java.util.List<String> names = car.carNames();
        if (names == null || names.isEmpty()) names = new java.util.ArrayList<>();
        if (!names.contains(active)) names.add(0, active);

        for (final String name : names) {
            Button chip = new Button(this);
            chip.setText(name);
            chip.setTextSize(14);
            chip.setAllCaps(false);
            chip.setBackgroundResource(name.equals(active) ? R.drawable.chip_on : R.drawable.chip);
            chip.setTextColor(getResources().getColor(
                    name.equals(active) ? R.color.accent : R.color.text_dim));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(44));
            lp.setMarginEnd(8);
            chip.setLayoutParams(lp);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (new Car(CarActivity.this).switchTo(name)) {
                        fill();
                    }
                }
            });
            row.addView(chip);
        }

        // Add a car
        Button add = new Button(this);
        // The "+" button always goes last, after every car chip.
        add.setText("+");
        add.setTextSize(18);
        add.setBackgroundResource(R.drawable.chip);
        add.setTextColor(getResources().getColor(R.color.accent));
        add.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { askNewCar(); }
        });
        row.addView(add);
    }

    /**
     * A blank or whitespace-only name is ignored without feedback. Because of the short-circuit
     * &&, switchTo is tried only after addCar succeeds. The card refills only when both return
     * true; otherwise the failure toast shows.
     */
    private void askNewCar() {
        final android.widget.EditText input = new android.widget.EditText(this);
        input.setHint(getString(R.string.car_new_hint));
        input.setTextColor(getResources().getColor(R.color.text));
        input.setTextSize(18);

        new android.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.car_new_title))
                .setView(input)
                .setPositiveButton(getString(R.string.car_new_add),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface d, int w) {
                                String name = input.getText().toString().trim();
                                if (name.isEmpty()) return;
                                Car car = new Car(CarActivity.this);
                                if (car.addCar(name) && car.switchTo(name)) {
                                    fill();
                                } else {
                                    toast(getString(R.string.car_new_failed));
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.car_new_cancel), null)
                .show();
    }

    /**
     * Converts dp to pixels using the screen density, so 44 dp at density 2.0 gives 88 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Formats only the day and the short month name in the ar-EG locale; the year is left out.
     */
    private String date(long ms) {
        return new SimpleDateFormat("d MMM", new Locale("ar", "EG")).format(new Date(ms));
    }

    /** The value, with the unit next to it in smaller dim text */
    private void value(int id, String number, String unit) {
        TextView tv = findViewById(id);
        if (tv == null) return;
        // The spans start right after the number, so only the non-breaking space and the unit
        // shrink to 55% and take the dim colour. The non-breaking space also keeps the number and
        // unit on one line.
        SpannableStringBuilder sb = new SpannableStringBuilder(number);
        int at = sb.length();
        sb.append("\u00A0").append(unit);
        sb.setSpan(new RelativeSizeSpan(0.55f), at, sb.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_dim)),
                at, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(sb);
    }

    private void row(int id, String text) {
        TextView tv = findViewById(id);
        if (tv != null) tv.setText(text);
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
}
