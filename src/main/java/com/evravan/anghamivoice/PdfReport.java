/*
 * Renders a car's records into a PDF with Android's PdfDocument, right-aligning all text at the
 * right margin for right-to-left reading. write() moves a single y cursor down the page through
 * several sections: a header, a block of key figures drawn with row(), the parts that are due, a
 * six-month spend bar chart and a footer. Each section pulls its numbers from CarRecords. When the
 * cursor passes a threshold, the current page is finished and a new one started, so the footer
 * lands only on the last page. The document is then written to the stream and closed on every
 * path.
 */
package com.evravan.anghamivoice;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PdfReport {
    private static final int PAGE_WIDTH = 595;   // A4 at 72dpi
    private static final int PAGE_HEIGHT = 842;
    /**
     * Used on all sides: right-aligned text ends at 595-40=555 and dividers start at x=40.
     */
    private static final int MARGIN = 40;

    /** Builds an A4 PDF report of the car + costs; returns false if it could not be written. */
    public static boolean write(OutputStream out, CarRecords recs, String carName, long nowMs) {
        // Created outside the try so the finally block can close it on every path, including a
        // failed write.
        PdfDocument doc = new PdfDocument();
        try {
            PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(
                    PAGE_WIDTH, PAGE_HEIGHT, 1).create();
            PdfDocument.Page page = doc.startPage(info);
            Canvas canvas = page.getCanvas();
            int x = MARGIN;
            // y is a text baseline, not a top edge; each section draws at y and then advances it
            // by its own line height.
            int y = MARGIN + 10;

            Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
            title.setColor(Color.BLACK);
            title.setTextSize(22f);
            // Every text paint aligns RIGHT, so the x given to drawText is where the string ends,
            // not where it starts.
            title.setTextAlign(Paint.Align.RIGHT);

            Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
            label.setColor(Color.rgb(90, 96, 110));
            label.setTextSize(11f);
            label.setTextAlign(Paint.Align.RIGHT);

            Paint value = new Paint(Paint.ANTI_ALIAS_FLAG);
            value.setColor(Color.BLACK);
            value.setTextSize(14f);
            value.setTextAlign(Paint.Align.RIGHT);

            Paint divider = new Paint();
            divider.setColor(Color.rgb(225, 228, 235));
            divider.setStrokeWidth(1f);

            int right = PAGE_WIDTH - MARGIN;
            // A fixed fallback title is drawn when the car name is null or empty.
            canvas.drawText(carName == null || carName.isEmpty() ? "عربيتي" : carName, right, y, title);
            y += 18;
            Paint sub = new Paint(Paint.ANTI_ALIAS_FLAG);
            sub.setColor(Color.rgb(120, 126, 140));
            sub.setTextSize(10f);
            sub.setTextAlign(Paint.Align.RIGHT);
            // The date comes from nowMs, not the clock, and is formatted with an Arabic (Egypt)
            // locale, so month names are localized.
            canvas.drawText("تقرير من تطبيق أغنية بصوتك — " + new SimpleDateFormat("d MMM yyyy", new Locale("ar","EG")).format(new Date(nowMs)), right, y, sub);
            y += 18;
            canvas.drawLine(x, y, right, y, divider);
            y += 22;

            // Key numbers (right-aligned: label then value at given x)
            y = row(canvas, label, value, y, "العداد", recs.odometer() > 0 ? recs.odometer() + " كم" : "—");
            y = row(canvas, label, value, y, "مصاريف الشهر", money(recs.spendPerMonth(1, nowMs)[0]) + " جنيه");
            y = row(canvas, label, value, y, "مصاريف السنة", money(recs.spentYear(nowMs)) + " جنيه");
            // The one-element boolean array is created just for this call and not read afterwards;
            // only a positive result is shown, otherwise a placeholder message.
            double kpl = recs.kmPerLiterBest(new boolean[1]);
            y = row(canvas, label, value, y, "الاستهلاك", kpl > 0 ? one(kpl) + " كم/لتر" : "محتاج تموينتين بقراءة عداد");
            y = row(canvas, label, value, y, "تكلفة الكيلومتر", recs.costPerKm() > 0 ? one(recs.costPerKm()) + " جنيه/كم" : "—");
            y = row(canvas, label, value, y, "تقدير المدى", recs.estimatedRangeKm() > 0 ? "≈ " + Math.round(recs.estimatedRangeKm()) + " كم" : "—");
            // Three cases: no oil change gives a dash, a non-negative kmToOil shows the km
            // remaining, and a negative value shows the recorded-without-reading text.
            y = row(canvas, label, value, y, "آخر تغيير زيت",
                    recs.lastOil() == null ? "—" : (recs.kmToOil() >= 0 ? recs.kmToOil() + " كم فاضلة" : "مسجل من غير قراءة"));
            CarRecords.Service ls = recs.lastService();
            y = row(canvas, label, value, y, "آخر صيانة",
                    ls == null ? "—" : ls.item + " — " + money(ls.total()) + " جنيه");
            y = row(canvas, label, value, y, "إجمالي المصاريف", money(recs.spentAll()) + " جنيه");
            // An extra 8 pt gap before the divider, then 22 pt so the next heading's baseline
            // clears the line.
            y += 8; canvas.drawLine(x, y, right, y, divider); y += 22;

            // Parts due
            canvas.drawText("قرب موعدها", right, y, value);
            y += 18;
            List<String> due = recs.partsDue(nowMs);
            if (due.isEmpty()) {
                canvas.drawText("مفيش حاجة مستحقة", right, y, label);
                y += 16;
            } else {
                for (String p : due) {
                    // Page break once y passes 762 (842-80); getPages() already includes the page
                    // just finished, so size()+1 is the new page number, and y restarts at 60.
                    if (y > PAGE_HEIGHT - 80) { doc.finishPage(page);
                        page = doc.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, doc.getPages().size() + 1).create());
                        canvas = page.getCanvas(); y = MARGIN + 20; }
                    int km = recs.kmToPart(p); int days = recs.daysToPart(p, nowMs);
                    // Kilometres take priority over days: days are used only when kmToPart is
                    // negative, and if both are negative the part name is followed by an empty
                    // status.
                    String when = km >= 0 ? (km == 0 ? "مستحق" : "فاضل " + km + " كم")
                            : (days >= 0 ? (days == 0 ? "مستحق" : "فاضل " + days + " يوم") : "");
                    canvas.drawText(p + " — " + when, right, y, label);
                    y += 16;
                }
            }

            // Monthly spend mini bars (last 6 months)
            if (y > PAGE_HEIGHT - 170) { doc.finishPage(page);
                page = doc.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, doc.getPages().size() + 1).create());
                canvas = page.getCanvas(); y = MARGIN + 20; }
            // The check above moves the chart to a fresh page when y exceeds 672 (842-170),
            // leaving room for 18+14 pt of heading, 90 pt of bars and the month labels.
            y += 18;
            canvas.drawText("مصاريف آخر 6 شهور", right, y, value);
            y += 14;
            double[] spend = recs.spendPerMonth(6, nowMs);
            if (spend != null && spend.length > 0) {
                // The 515 pt content width is split evenly: with six months barW=85, and each bar
                // is drawn 73 wide with a 6 pt inset on each side.
                int barW = (PAGE_WIDTH - MARGIN * 2) / Math.max(1, spend.length);
                double maxVal = 0;
                for (double v : spend) if (v > maxVal) maxVal = v;
                Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
                txt.setColor(Color.rgb(30, 40, 50));
                txt.setTextSize(7f);
                txt.setTextAlign(Paint.Align.CENTER);
                Paint monthLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
                monthLabel.setColor(Color.rgb(110, 120, 130));
                monthLabel.setTextSize(6.5f);
                monthLabel.setTextAlign(Paint.Align.CENTER);
                java.text.SimpleDateFormat mf = new java.text.SimpleDateFormat("MMM yyyy", new java.util.Locale("ar","EG"));
                java.util.Calendar c = java.util.Calendar.getInstance();
                for (int i = 0; i < spend.length; i++) {
                    // Heights scale so the largest month gets 90 pt; with max 1000, a month of 500
                    // gives h=45. If every month is zero, maxVal stays 0 and all bars are flat
                    // instead of dividing by zero.
                    int h = maxVal <= 0 ? 0 : (int) Math.round(spend[i] / maxVal * 90);
                    // Index 0 is placed rightmost, and each later index steps one barW further
                    // left.
                    int bx = right - (i + 1) * barW + 6;
                    Paint bar = new Paint();
                    bar.setColor(Color.rgb(45, 212, 191)); // teal
                    canvas.drawRect(bx, y + 90 - h, bx + barW - 12, y + 90, bar);
                    // The amount is printed only for positive months, centred 2 pt above the bar
                    // top.
                    if (spend[i] > 0) canvas.drawText(Digits.money(spend[i]), bx + (barW - 12) / 2f, y + 90 - h - 2, txt);
                    // The calendar is reset to nowMs on every pass so the month offsets do not
                    // accumulate.
                    c.setTimeInMillis(nowMs);
                    // Entry i is labelled spend.length-1-i months before now: with six entries,
                    // i=0 is five months back and sits at the right, while i=5 is the current
                    // month at the left.
                    c.add(java.util.Calendar.MONTH, -(spend.length - 1 - i));
                    canvas.drawText(mf.format(c.getTime()), bx + (barW - 12) / 2f, y + 90 + 8, monthLabel);
                }
            }

            // Footer
            Paint foot = new Paint(Paint.ANTI_ALIAS_FLAG);
            foot.setColor(Color.rgb(130, 136, 150));
            foot.setTextSize(9f);
            foot.setTextAlign(Paint.Align.RIGHT);
            // Drawn at baseline 802 (842-40) on whichever page is current, which is always the
            // last one.
            canvas.drawText("كل الأرقام دي من اللي سجلته بنفسك بالكلام — مفيش قراءة تلقائية من العربية",
                    right, PAGE_HEIGHT - MARGIN, foot);

            // The last page must be finished before writeTo, or it would not be part of the
            // output.
            doc.finishPage(page);
            doc.writeTo(out);
            return true;
        } catch (Exception e) {
            // Any exception from drawing, from CarRecords or from the stream is reported only as
            // false.
            return false;
        } finally {
            doc.close();
        }
    }

    /**
     * Draws the label ending at the right margin and the value ending 110 pt to its left, and
     * returns the baseline for the next row, 22 pt lower.
     */
    private static int row(Canvas c, Paint label, Paint value, int y, String l, String v) {
        c.drawText(l, PAGE_WIDTH - MARGIN, y, label);
        c.drawText(v == null ? "—" : v, PAGE_WIDTH - MARGIN - 110, y, value);
        return y + 22;
    }

    private static String one(double v) {
        // Locale.US keeps a '.' decimal separator and Western digits, e.g. 12.345 becomes "12.3".
        return String.format(Locale.US, "%.1f", v);
    }

    private static String money(double v) {
        // Delegates to Digits.money, the same formatter the bar chart uses.
        return Digits.money(v);
    }
}
