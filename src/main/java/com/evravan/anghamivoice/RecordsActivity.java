/*
 * Shows a car's spending chart and a filtered, newest-first list of fuel, service and oil entries,
 * and exports or restores that data through the system document picker. Each export button opens a
 * create-document picker with a timestamped name and its own request code. onActivityResult
 * matches that code and then writes CSV, backup JSON or a PDF report to the chosen Uri, or reads a
 * chosen file back for restore. The filter field is the only state kept between redraws. chips()
 * and fill() run together, so the highlighted chip always matches the list, and every fill or
 * result loads data fresh from a new Car.
 */
package com.evravan.anghamivoice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * سجل العمليات والتقارير: رسم المصروف الشهري، قايمة العمليات بفلتر،
 * وتصدير PDF وCSV ونسخة احتياطية واستعادتها من ملف يختاره المستخدم.
 */
public class RecordsActivity extends Activity {

    /**
     * onActivityResult picks its branch by comparing against these codes, so each one must stay
     * distinct.
     */
    private static final int REQ_PDF = 201;
    private static final int REQ_CSV = 202;
    private static final int REQ_BACKUP = 203;

    private static final int REQ_RESTORE = 204;

    /**
     * Filter values double as chip indices: chips() builds the buttons in the order all, fuel,
     * service, so tapping chip i sets filter to i.
     */
    private static final int FILTER_ALL = 0;
    private static final int FILTER_FUEL = 1;
    private static final int FILTER_SERVICE = 2;

    private int filter = FILTER_ALL;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_records);

        findViewById(R.id.recBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.recPdf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The millisecond timestamp makes the suggested name differ on each press; the
                // picker only offers it as a title, and the user may change it.
                create("application/pdf", "عربيتي-" + System.currentTimeMillis() + ".pdf", REQ_PDF);
            }
        });
        findViewById(R.id.recCsv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                create("text/csv", "عربيتي-" + System.currentTimeMillis() + ".csv", REQ_CSV);
            }
        });
        findViewById(R.id.recBackup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                create("application/json", "نسخة-عربيتي-" + System.currentTimeMillis() + ".json", REQ_BACKUP);
            }
        });

        // استعادة من ملف نسخة احتياطية سبق وتعمل.
        findViewById(R.id.recRestore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                try {
                    startActivityForResult(i, REQ_RESTORE);
                } catch (Exception e) {
                    // If no activity can handle the picker intent, the user sees the export-failed
                    // toast instead of a crash.
                    toast(getString(R.string.car_export_failed));
                }
            }
        });

        chips();
        fill();
    }

    /**
     * Shared launcher for the three export buttons; the request code passed in is what
     * onActivityResult later uses to choose the format to write.
     */
    private void create(String mime, String name, int req) {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(mime);
        i.putExtra(Intent.EXTRA_TITLE, name);
        try {
            startActivityForResult(i, req);
        } catch (Exception e) {
            toast(getString(R.string.car_export_failed));
        }
    }

    private void chips() {
        LinearLayout row = findViewById(R.id.recChips);
        // The row is rebuilt from scratch, because appending again would add three more chips on
        // every filter tap.
        row.removeAllViews();
        String[] names = {
            getString(R.string.records_filter_all),
            getString(R.string.records_filter_fuel),
            getString(R.string.records_filter_service)
        };
        for (int i = 0; i < names.length; i++) {
            // The loop variable is copied into a final local so each anonymous listener keeps its
            // own index.
            final int which = i;
            Button chip = new Button(this);
            chip.setText(names[i]);
            chip.setTextSize(14);
            chip.setAllCaps(false);
            // Only the chip whose index equals filter gets the on background and accent text.
            chip.setBackgroundResource(filter == i ? R.drawable.chip_on : R.drawable.chip);
            chip.setTextColor(getResources().getColor(filter == i ? R.color.accent : R.color.text_dim));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, dp(44));
            lp.setMarginEnd(8);
            chip.setLayoutParams(lp);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filter = which;
                    // The chips are redrawn first so the highlight moves, then the log is refilled
                    // under the new filter.
                    chips();
                    fill();
                }
            });
            row.addView(chip);
        }
    }

    /**
     * Reloads all records, pushes six months of spending into the chart, and rebuilds the log for
     * the current filter.
     */
    private void fill() {
        CarRecords r = new Car(this).records();

        MonthChart chart = findViewById(R.id.recChart);
        // A missing chart view is skipped, and the list is still filled.
        if (chart != null) chart.setValues(r.spendPerMonth(6, System.currentTimeMillis()));

        LinearLayout log = findViewById(R.id.recLog);
        log.removeAllViews();

        List<String> rows = new ArrayList<>();
        // rows and times are parallel lists: times at k is the timestamp of the text at rows k, so
        // every add must push to both. times is final because the comparator reads it.
        final List<Long> times = new ArrayList<>();

        if (filter == FILTER_ALL || filter == FILTER_FUEL) {
            for (CarRecords.Fuel f : r.fuel) {
                rows.add(getString(R.string.log_fuel, date(f.at), Digits.of1(f.liters), Digits.money(f.total)));
                times.add(f.at);
            }
        }
        // Oil changes are grouped with service, so they appear under both FILTER_ALL and
        // FILTER_SERVICE but never under FILTER_FUEL.
        if (filter == FILTER_ALL || filter == FILTER_SERVICE) {
            for (CarRecords.Service s : r.service) {
                rows.add(getString(R.string.log_service, date(s.at), s.item, Digits.money(s.total())));
                times.add(s.at);
            }
            for (CarRecords.Oil o : r.oil) {
                rows.add(getString(R.string.log_oil, date(o.at), Digits.money(o.total())));
                times.add(o.at);
            }
        }

        // الأحدث فوق.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) order.add(i);
        // Indices are sorted instead of rows so each row keeps its timestamp. Comparing b before a
        // gives descending order: times [100, 300, 200] yields order [1, 2, 0].
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Long.compare(times.get(b), times.get(a));
            }
        });

        // With no rows for this filter, a single dim placeholder line is shown instead.
        if (order.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(getString(R.string.records_empty));
            empty.setTextColor(getResources().getColor(R.color.text_dim));
            empty.setTextSize(15);
            log.addView(empty);
            return;
        }

        int shown = 0;
        for (int i : order) {
            // shown is compared before it is incremented, so indices 0 to 39 pass and the 41st
            // breaks. At most 40 rows appear, always the newest because order is sorted.
            if (shown++ >= 40) break; // القايمة متقصّرة، مش سجل لا نهائي على الشاشة
            TextView t = new TextView(this);
            t.setText(rows.get(i));
            t.setTextColor(getResources().getColor(R.color.text));
            t.setTextSize(15);
            t.setPadding(0, 10, 0, 10);
            log.addView(t);
        }
    }

    private int dp(int v) {
        // The result is rounded to whole pixels, so 44 on a density of 2.0 gives 88.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private String date(long at) {
        // Prints only the day and the abbreviated month in the Egyptian Arabic locale, so entries
        // from different years look the same.
        return new SimpleDateFormat("d MMM", new Locale("ar", "EG")).format(new Date(at));
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        // A cancelled picker or a result without a Uri ends here with no toast.
        if (result != RESULT_OK || data == null || data.getData() == null) return;

        Car car = new Car(this);
        if (req == REQ_CSV) {
            boolean ok = write(data.getData(), car.toCsv());
            toast(ok ? getString(R.string.car_export_ok) : getString(R.string.car_export_failed));
        } else if (req == REQ_BACKUP) {
            boolean ok = write(data.getData(), car.backup());
            toast(ok ? getString(R.string.car_backup_ok) : getString(R.string.car_export_failed));
        } else if (req == REQ_PDF) {
            // PdfReport.write takes an OutputStream, so the PDF branch opens the stream itself,
            // and ok is what PdfReport.write returns. Any exception counts as failure.
            boolean ok = false;
            try {
                OutputStream out = getContentResolver().openOutputStream(data.getData());
                if (out != null) {
                    ok = PdfReport.write(out, car.records(),
                            car.records().name, System.currentTimeMillis());
                    out.close();
                }
            } catch (Exception e) { ok = false; }
            toast(getString(ok ? R.string.car_pdf_ok : R.string.car_pdf_failed));
        } else if (req == REQ_RESTORE) {
            String text = read(data.getData());
            // Short-circuit: restore is never called when the file could not be read.
            boolean ok = text != null && car.restore(text);
            toast(getString(ok ? R.string.car_restore_ok : R.string.car_restore_failed));
            if (ok) fill(); // نعيد ملء القايمة بالبيانات المستعادة
        }
    }

    /**
     * Writes the whole text as UTF-8 bytes. It returns false if the resolver gives no stream or
     * anything throws.
     */
    private boolean write(Uri uri, String text) {
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            if (out == null) return false;
            out.write(text.getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** عكس الكتابة: بيقرأ محتوى الملف كامل كنص. */
    private String read(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks. in.read returns -1 at end of stream, which ends the loop.
            byte[] part = new byte[4096];
            int n;
            while ((n = in.read(part)) > 0) buf.write(part, 0, n);
            // Decodes as UTF-8, the same charset write uses, so Arabic text survives a backup and
            // restore.
            return new String(buf.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Every result and error message in this screen is shown as a long toast.
     */
    private void toast(String t) {
        Toast.makeText(this, t, Toast.LENGTH_LONG).show();
    }
}
