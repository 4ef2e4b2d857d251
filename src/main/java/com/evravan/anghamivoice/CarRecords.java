/*
 * Keeps a vehicle's logs of fuel fills, oil changes, services, standalone odometer readings,
 * replaced parts and part plans in public lists, and works out mileage, consumption, spending and
 * due dates from them fresh on every call. The current odometer is the highest value across
 * readings, fills, oil changes and services. stretches() sorts the fills that have an odometer by
 * time and cuts them into km, liter and cost segments, which the consumption averages,
 * full-to-full pairs, suspect check and range estimate all reuse. Part lookups go through partKey
 * and samePart, and a name that matches more than one distinct part is rejected with null, -1 or
 * false. Nothing is cached, so the lists can change freely between calls.
 */
package com.evravan.anghamivoice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * سجلات المركبة — بنزين، تغيير زيت، صيانات، قطع غيار.
 * يحسب العداد، المسافة، استهلاك الوقود، والتكلفة، وموعد تغيير الزيت التالي.
 */
public class CarRecords {

    /** بنزينة. */
    public static class Fuel {
        /**
         * Epoch milliseconds, like every at field here: it is fed to Calendar.setTimeInMillis and
         * compared against System.currentTimeMillis.
         */
        public long at;
        public double liters;
        public double pricePerLiter;
        public double total;
        /**
         * Zero or less means no reading: such fills are left out of stretches() and of the
         * full-to-full pairs.
         */
        public int odometer;
        /** المصدر: user / gps / obd / estimate. */
        public String source = SRC_USER;
        /** المضخة/المحطة. */
        public String station = "";
        /** نوع الوقود. */
        public String type = "";
        /** هل كانت تعبئة كاملة حتى الفل — مهم لحساب الاستهلاك الدقيق. */
        public boolean full = true;
        /** هل سبق ربط قراءة عداد بهذه التعبئة؟ */
        public boolean odoSaid;

        /**
         * Stores the three money values as given, with no check that total equals liters times
         * pricePerLiter; every cost method sums total only.
         */
        public Fuel(long at, double liters, double pricePerLiter, double total, int odometer) {
            this.at = at;
            this.liters = liters;
            this.pricePerLiter = pricePerLiter;
            this.total = total;
            this.odometer = odometer;
        }
    }

    /** تغيير زيت — يحدّد التغيير القادم بعداد. */
    public static class Oil {
        public long at;
        public int odometer;
        public double oilCost;
        public double filterCost;
        public double labor;
        public double liters;
        public String brand = "";
        /** الفترة الموصى بها (كم). 5000 افتراضي. */
        public int intervalKm = 5000;
        public String source = SRC_USER;

        /**
         * Liters are not part of the cost.
         */
        public double total() { return oilCost + filterCost + labor; }
    }

    /** صيانة/إصلاح عام. */
    public static class Service {
        public long at;
        public int odometer;
        public String item = "";
        public String note = "";
        public double parts;
        public double labor;
        public String source = SRC_USER;

        public double total() { return parts + labor; }
    }

    /** قطعة غيار (بطارية/تاير/فلتر تكييف...). */
    public static class Part {
        public long at;
        public int odometer;
        public String item = "";
        public double parts;
        public double labor;
        /** فترة الاستبدال الموصى بها (كم و/أو شهور). */
        public int intervalKm;
        public int intervalMonths;
        public String source = SRC_USER;

        public double total() { return parts + labor; }
    }

    /** خطة صيانة لقطعة. */
    public static class PartPlan {
        /**
         * Supplies intervals when the latest Part record has none, and its item is listed by
         * partNames even with no Part record.
         */
        public String item = "";
        public int intervalKm;
        public int intervalMonths;
    }

    /** شريحة استهلاك بين تعبئتين متتاليتين. */
    public static class Stretch {
        /**
         * Odometer difference between the fill that ends the stretch and the last fill whose
         * odometer moved forward.
         */
        public double km;
        /**
         * Includes liters from in-between fills whose odometer did not advance, so they are not
         * lost.
         */
        public double liters;
        public double cost;
        public long endAt;
        /** هل نهاية الشريحة هي تعبئة كاملة حتى الفل. */
        public boolean full;
    }

    /**
     * Default source of every record type; the other three values are only declared here.
     */
    public static final String SRC_USER = "user";
    public static final String SRC_GPS = "gps";
    public static final String SRC_OBD = "obd";
    public static final String SRC_ESTIMATE = "estimate";

    /** قراءة عداد منفصلة عن تعبئة بنزين. */
    public static class Odo {
        public long at;
        public int km;
        public String source = SRC_USER;
        /** صورة العداد إن التُقطت. */
        public String photo = "";

        public Odo(long at, int km) {
            this.at = at;
            this.km = km;
        }
    }

    /** زوج تعبئتين كاملتين متتاليتين مع المسافة واللترات بينهما. */
    public static class FullPair {
        /**
         * Built only by fullPairs, which drops any pair whose km or liters are zero.
         */
        public long endAt;   // طابع آخر تعبئة في الزوج
        public double km;
        public double liters;
    }

    /** اسم السيارة الافتراضي. */
    public String name = "عربيتي";
    /**
     * No order is assumed in these lists: every method scans all entries or sorts a copy by time,
     * so appending out of order is fine.
     */
    public final List<Fuel> fuel = new ArrayList<>();
    public final List<Oil> oil = new ArrayList<>();
    public final List<Service> service = new ArrayList<>();
    public final List<Odo> odos = new ArrayList<>();
    public final List<Part> parts = new ArrayList<>();
    public final List<PartPlan> plans = new ArrayList<>();

    /** العداد الحالي — الأعلى بين كل القراءات. */
    public int odometer() {
        // Starting at 0 makes an empty log return 0, which kmToPart, kmSinceOil and
        // estimatedRangeKm treat as no reference; Part odometers are not scanned.
        int max = 0;
        for (Odo o : odos) {
            if (o.km > max) max = o.km;
        }
        for (Fuel f : fuel) {
            if (f.odometer > max) max = f.odometer;
        }
        for (Oil o : oil) {
            if (o.odometer > max) max = o.odometer;
        }
        for (Service s : service) {
            if (s.odometer > max) max = s.odometer;
        }
        return max;
    }

    /** آخر قراءة عداد مصحوبة بصورة، أو null. */
    public Odo lastOdoWithPhoto() {
        // Compares by time, not list position; on equal times the earlier entry in the list is
        // kept.
        Odo last = null;
        for (Odo o : odos) {
            if (o.photo != null && !o.photo.isEmpty()) {
                if (last == null || o.at > last.at) last = o;
            }
        }
        return last;
    }

    /**
     * لحظة آخر قراءة وصلت إلى العداد الحالي — ترجع 0 إن لم توجد قراءة
     * منفصلة عند الذروة.
     */
    public long lastOdoAt() {
        long at = 0;
        for (Odo o : odos) {
            // Only readings at or above the current peak qualify, so if the peak came from a fill
            // or oil change, 0 is returned; e.g. readings 1000 and 1200 with a fill at 1300 give
            // 0.
            if (o.km >= odometer() && o.at > at) at = o.at;
        }
        return at;
    }

    /**
     * الفرق بين العداد الحالي وأعلى قراءة منفصلة أقل منه — كيلومترات.
     * يرجع 0 إن لم توجد قراءتان على الأقل أو لا توجد قراءة سابقة أقل.
     */
    public int lastJumpKm() {
        // The highest reading below the peak is the previous value; e.g. readings 10000, 10400,
        // 10400 give 10400 minus 10000, 400. A prev of 0 also covers every reading being at the
        // peak.
        if (odos.size() < 2) return 0;
        int cur = odometer();
        int prev = 0;
        for (Odo o : odos) {
            if (o.km < cur && o.km > prev) prev = o.km;
        }
        return prev == 0 ? 0 : cur - prev;
    }

    /** قائمة الشرائح — من التعبئات المسجلة بعداد فقط. */
    public List<Stretch> stretches() {
        // Fills without an odometer cannot bound a distance, so they are left out here even though
        // they count in totalLiters.
        List<Fuel> sorted = new ArrayList<>();
        for (Fuel f : fuel) {
            if (f.odometer > 0) sorted.add(f);
        }
        List<Stretch> out = new ArrayList<>();
        if (sorted.size() < 2) return out;
        // Sorted by time, not odometer, so a later fill with a lower reading is handled by the
        // non-advancing branch below.
        Collections.sort(sorted, new Comparator<Fuel>() {
            public int compare(Fuel a, Fuel b) {
                return a.at < b.at ? -1 : (a.at > b.at ? 1 : 0);
            }
        });
        // The first fill only marks the start: its liters fuelled driving before it, so they are
        // never counted.
        int prevOdo = sorted.get(0).odometer;
        double curLiters = 0;
        double curCost = 0;
        for (int i = 1; i < sorted.size(); i++) {
            Fuel f = sorted.get(i);
            // e.g. fills at 1000, then 1000 with 20 L, then 1300 with 25 L give one stretch of 300
            // km and 45 L.
            if (f.odometer <= prevOdo) {
                // تعبئة لاحقة بعداد لم يتقدم — تُضاف لترات وتكلفة للشريحة التالية.
                curLiters += f.liters;
                curCost += f.total;
                continue;
            }
            Stretch s = new Stretch();
            s.km = f.odometer - prevOdo;
            s.liters = f.liters + curLiters;
            s.cost = f.total + curCost;
            s.endAt = f.at;
            // Fullness comes only from the fill that ends the stretch.
            s.full = f.full;
            out.add(s);
            prevOdo = f.odometer;
            curLiters = 0;
            curCost = 0;
        }
        // Liters carried from trailing fills with no later advancing reading are dropped.
        return out;
    }

    /** إجمالي اللترات المدفوعة. */
    public double totalLiters() {
        double t = 0;
        // Counts every fill, including those without an odometer, so it can exceed the liters in
        // stretches().
        for (Fuel f : fuel) t += f.liters;
        return t;
    }

    /** إجمالي مصاريف البنزين. */
    public double totalFuelCost() {
        double t = 0;
        for (Fuel f : fuel) t += f.total;
        return t;
    }

    /** متوسط كم/لتر. لو ما فيش تعبئات بعداد كافية يرجع 0. */
    public double kmPerLiter() {
        // A pooled ratio, not an average of ratios: stretches of 300 km / 30 L and 100 km / 20 L
        // give 400 / 50 = 8.
        double km = 0;
        double liters = 0;
        for (Stretch s : stretches()) {
            // Zero-liter stretches are skipped here, but costPerKm still counts them.
            if (s.liters <= 0) continue;
            km += s.km;
            liters += s.liters;
        }
        if (km <= 0 || liters <= 0) return 0;
        return km / liters;
    }

    /** تكلفة كل كيلومتر. */
    public double costPerKm() {
        // Cost comes only from stretches, so the first fill's cost and trailing carried fills are
        // left out.
        double km = 0;
        double cost = 0;
        for (Stretch s : stretches()) {
            km += s.km;
            cost += s.cost;
        }
        return km <= 0 ? 0 : cost / km;
    }

    /**
     * معدّل كم/لتر بين تعبئات «كاملة» فقط. يرجع 0 إذا لم يوجد
     * زوج تعبئات كاملة متتاليتين.
     */
    public double kmPerLiterFullToFull() {
        // Only full fills with an odometer can bound a pair; partial fills still contribute
        // through the stretches they end.
        List<Fuel> full = new ArrayList<>();
        for (Fuel f : fuel) {
            if (f.full && f.odometer > 0) full.add(f);
        }
        if (full.size() < 2) return 0;
        Collections.sort(full, new Comparator<Fuel>() {
            public int compare(Fuel a, Fuel b) {
                return a.at < b.at ? -1 : (a.at > b.at ? 1 : 0);
            }
        });
        double km = 0;
        double liters = 0;
        // نجمع اللترات من التعبئة N-1 (الأولى في الزوج) حتى التعبئة N (الأخيرة)
        // + كل التعبئات الجزئية الواقعة بينهما لأنها تساهم في نفس الشريحة.
        List<Stretch> stretches = stretches();
        for (int i = 1; i < full.size(); i++) {
            Fuel prev = full.get(i - 1);
            Fuel cur = full.get(i);
            // A pair with an unchanged odometer has no distance and is skipped.
            if (cur.odometer == prev.odometer) continue;
            // نلتقط كل الشرائح المُحتواة بين الزوجين من التعبئات الكاملة.
            double pairKm = 0;
            double pairLiters = 0;
            for (Stretch s : stretches) {
                // A stretch belongs to the pair when it ends after the earlier full fill and no
                // later than the later one; e.g. full fills at t1 and t3 with a partial at t2 take
                // both stretches ending at t2 and t3. A stretch ending exactly at t1 belongs to
                // the pair before.
                if (s.endAt > prev.at && s.endAt <= cur.at) {
                    pairKm += s.km;
                    pairLiters += s.liters;
                }
            }
            km += pairKm;
            liters += pairLiters;
        }
        if (km <= 0 || liters <= 0) return 0;
        return km / liters;
    }

    /** آخر تعبئة وصلت للفل. يرجع null إذا لم توجد تعبئة كاملة. */
    public Fuel lastFullFill() {
        // Fills without an odometer also qualify; on equal times the first in the list is kept.
        Fuel best = null;
        for (Fuel f : fuel) {
            if (!f.full) continue;
            if (best == null || f.at > best.at) best = f;
        }
        return best;
    }

    /** متوسط سعر اللتر في آخر n تعبئات. */
    public double pricePerLiterLast(int n) {
        // Weighted by liters, not an average of prices: 20 L for 200 plus 30 L for 360 give 560 /
        // 50 = 11.2. Fills with no liters or no total are left out.
        List<Fuel> sorted = new ArrayList<>();
        for (Fuel f : fuel) {
            if (f.liters > 0 && f.total > 0) sorted.add(f);
        }
        if (sorted.isEmpty()) return 0;
        Collections.sort(sorted, new Comparator<Fuel>() {
            public int compare(Fuel a, Fuel b) {
                return a.at < b.at ? -1 : (a.at > b.at ? 1 : 0);
            }
        });
        // An n larger than the list uses every fill; an n of 0 or less makes from equal the size,
        // so liters stays 0 and 0 is returned.
        int from = Math.max(0, sorted.size() - n);
        double liters = 0;
        double total = 0;
        for (int i = from; i < sorted.size(); i++) {
            liters += sorted.get(i).liters;
            total += sorted.get(i).total;
        }
        if (liters <= 0) return 0;
        return total / liters;
    }

    /** كل أزواج التعبئات الكاملة مع استهلاكها. */
    public List<FullPair> fullPairs() {
        // Groups stretches per pair of consecutive full fills exactly as kmPerLiterFullToFull
        // does, but keeps each pair apart.
        List<FullPair> out = new ArrayList<>();
        List<Fuel> full = new ArrayList<>();
        for (Fuel f : fuel) {
            if (f.full && f.odometer > 0) full.add(f);
        }
        if (full.size() < 2) return out;
        Collections.sort(full, new Comparator<Fuel>() {
            public int compare(Fuel a, Fuel b) {
                return a.at < b.at ? -1 : (a.at > b.at ? 1 : 0);
            }
        });
        List<Stretch> strs = stretches();
        for (int i = 1; i < full.size(); i++) {
            Fuel prev = full.get(i - 1);
            Fuel cur = full.get(i);
            if (cur.odometer == prev.odometer) continue;
            FullPair p = new FullPair();
            p.endAt = cur.at;
            double pairKm = 0, pairL = 0;
            for (Stretch s : strs) {
                if (s.endAt > prev.at && s.endAt <= cur.at) {
                    pairKm += s.km;
                    pairL += s.liters;
                }
            }
            p.km = pairKm;
            p.liters = pairL;
            if (p.km > 0 && p.liters > 0) out.add(p);
        }
        return out;
    }

    /**
     * يفحص إن كان استهلاك آخر زوج تعبئات كاملة انحرف عن متوسط الأزواج
     * السابقة بأكثر من الضعف أو أقل من النصف.
     */
    public boolean fullToFullSuspect() {
        // The baseline is pooled over every earlier pair; e.g. with a baseline of 12 km/L, a last
        // pair at 25 or at 5 is suspect, and one at 7 is not.
        List<FullPair> p = fullPairs();
        if (p.size() < 2) return false;
        FullPair last = p.get(p.size() - 1);
        double baseKm = 0;
        double baseLit = 0;
        for (int i = 0; i < p.size() - 1; i++) {
            baseKm += p.get(i).km;
            baseLit += p.get(i).liters;
        }
        if (baseLit <= 0) return false;
        double baseline = baseKm / baseLit;
        // last.liters is above zero because fullPairs only keeps pairs with positive km and
        // liters.
        double lastTune = last.km / last.liters;
        if (baseline <= 0 || lastTune <= 0) return false;
        // فارق أكبر من الضعف أو أقل من النصف يُعدّ مشبوهاً.
        return lastTune > baseline * 2.0 || lastTune < baseline / 2.0;
    }

    /** معدّل كم/لتر في آخر n شرائح. */
    public double kmPerLiterLast(int n) {
        // n counts stretches including zero-liter ones, which are then skipped, so fewer than n
        // may contribute.
        List<Stretch> s = stretches();
        int from = Math.max(0, s.size() - n);
        double km = 0;
        double liters = 0;
        for (int i = from; i < s.size(); i++) {
            Stretch st = s.get(i);
            if (st.liters <= 0) continue;
            km += st.km;
            liters += st.liters;
        }
        if (km <= 0 || liters <= 0) return 0;
        return km / liters;
    }

    /**
     * أدق رقم استهلاك متاح: من أزواج التعبئات الكاملة لو وجدت، وإلا من
     * المتوسط العام. يضع في isExactOut[0] هل الرقم من تعبئات كاملة.
     */
    public double kmPerLiterBest(boolean[] isExactOut) {
        // isExactOut may be null or empty; only its first slot is written.
        double full = kmPerLiterFullToFull();
        if (full > 0) {
            if (isExactOut != null && isExactOut.length > 0) isExactOut[0] = true;
            return full;
        }
        if (isExactOut != null && isExactOut.length > 0) isExactOut[0] = false;
        return kmPerLiter();
    }

    /**
     * نسبة تراجع كم/لتر في آخر شريحة عن متوسط ما قبلها (كسر، موجب = أسوأ).
     * يرجع NaN إن لم يكفِ السجل.
     */
    public double consumptionWorseBy() {
        // e.g. a baseline of 12 km/L and a last stretch of 9 give (12 - 9) / 12 = 0.25; a last
        // stretch of 15 gives -0.25, an improvement.
        List<Stretch> s = stretches();
        if (s.size() < 2) return Double.NaN;
        Stretch last = s.get(s.size() - 1);
        if (last.liters <= 0 || last.km <= 0) return Double.NaN;
        double lastTune = last.km / last.liters;
        double baseKm = 0, baseLit = 0;
        for (int i = 0; i < s.size() - 1; i++) {
            Stretch st = s.get(i);
            if (st.liters <= 0) continue;
            baseKm += st.km;
            baseLit += st.liters;
        }
        if (baseKm <= 0 || baseLit <= 0) return Double.NaN;
        double baseline = baseKm / baseLit;
        if (baseline <= 0) return Double.NaN;
        return (baseline - lastTune) / baseline;
    }

    /** هل تاريخاهما في نفس الشهر؟ */
    private static boolean inMonth(long at, long ref) {
        // Calendar.getInstance uses the default time zone and locale, so the month bounds follow
        // the device clock settings.
        Calendar a = Calendar.getInstance();
        Calendar b = Calendar.getInstance();
        a.setTimeInMillis(at);
        b.setTimeInMillis(ref);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.MONTH) == b.get(Calendar.MONTH);
    }

    private static boolean inYear(long at, long ref) {
        Calendar a = Calendar.getInstance();
        Calendar b = Calendar.getInstance();
        a.setTimeInMillis(at);
        b.setTimeInMillis(ref);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR);
    }

    /** مصاريف البنزين في شهر التاريخ المعطى. */
    public double fuelSpentMonth(long now) {
        double t = 0;
        // Fills in the same calendar month and year as now, whatever the day.
        for (Fuel f : fuel) if (inMonth(f.at, now)) t += f.total;
        return t;
    }

    /** مصاريف البنزين في سنة التاريخ المعطى. */
    public double fuelSpentYear(long now) {
        double t = 0;
        for (Fuel f : fuel) if (inYear(f.at, now)) t += f.total;
        return t;
    }

    /** يولّد «مفتاح قطعة» ثابت للمقارنة بين الأسماء المُكتوبة بصيغ مُختلفة. */
    public static String partKey(String raw) {
        // A null name becomes an empty key, which then matches only another empty key in samePart.
        String k = Arabic.norm(raw == null ? "" : raw).trim();
        StringBuilder b = new StringBuilder();
        for (String w : k.split("\\s+")) {
            if (w.length() == 0) continue;
            // إزالة "ال" التعريف من بداية الكلمة عند المقارنة فقط بدون تغيير العرض.
            if (w.length() > 3 && w.startsWith("ال")) w = w.substring(2);
            // Words are rejoined with single spaces, so extra whitespace in the input does not
            // change the key.
            if (b.length() > 0) b.append(' ');
            b.append(w);
        }
        return b.toString();
    }

    /** هل المفتاحان لنفس الجزء (متساويان أو أحدهما بادئة كلمات للآخر)؟ */
    public static boolean samePart(String a, String b) {
        // Both arguments must be non-null keys; matching is by whole words, so "a b" matches "a"
        // but "ab" does not.
        if (a.equals(b)) return true;
        return a.startsWith(b + " ") || b.startsWith(a + " ");
    }

    /** كل أسماء القطع (مسجلة أو مخطط لها) المطابقة بعد إزالة ال وتنميق الحروف. */
    public List<String> partMatches(String item) {
        // Parts come first, then plans, and the first spelling seen is kept. Names that samePart
        // already joins to a hit are not added again, so the list grows past one only when the
        // query is a shared prefix of two distinct names, e.g. "a" against "a b" and "a c".
        String key = partKey(item);
        List<String> hits = new ArrayList<>();
        for (Part p : parts) {
            if (p.item.length() != 0 && samePart(partKey(p.item), key)) {
                boolean exists = false;
                for (String h : hits) if (samePart(partKey(h), partKey(p.item))) {
                    exists = true; break;
                }
                if (!exists) hits.add(p.item);
            }
        }
        for (PartPlan pp : plans) {
            if (pp.item.length() != 0 && samePart(partKey(pp.item), key)) {
                boolean exists = false;
                for (String h : hits) if (samePart(partKey(h), partKey(pp.item))) {
                    exists = true; break;
                }
                if (!exists) hits.add(pp.item);
            }
        }
        return hits;
    }

    /** آخر قطعة غيار بالاسم (مع إزالة "ال" واختلاف المسافات والحروف). */
    public Part lastPart(String item) {
        // Returns null when the name is ambiguous, which makes kmToPart return its full interval
        // and partOverdue return false unless they test ambiguity first, as they do.
        String key = partKey(item);
        // رفض الاسم إن تطابق مع أكثر من جزء لتجنّب الخلط بينها.
        if (partMatches(item).size() > 1) return null;
        Part best = null;
        for (Part p : parts) {
            if (!samePart(partKey(p.item), key)) continue;
            if (best == null || p.at > best.at) best = p;
        }
        return best;
    }

    /** أسماء القطع المسجلة والمخطط لها بدون تكرار حرفي. */
    public List<String> partNames() {
        // Removes only exact repeats, unlike partMatches, so two spellings of one part are both
        // listed and each is checked.
        List<String> names = new ArrayList<>();
        for (Part p : parts) {
            if (p.item.length() > 0 && !names.contains(p.item)) names.add(p.item);
        }
        for (PartPlan pp : plans) {
            if (pp.item.length() > 0 && !names.contains(pp.item)) names.add(pp.item);
        }
        return names;
    }

    /** فترة كم التذكير المسموح بها للجزء (من آخر تعديل أو خطة). */
    public int partIntervalKm(String item) {
        // The latest record's own interval wins; otherwise the first matching plan with a positive
        // interval.
        Part p = lastPart(item);
        if (p != null && p.intervalKm > 0) return p.intervalKm;
        String key = partKey(item);
        for (PartPlan pp : plans) {
            if (samePart(partKey(pp.item), key) && pp.intervalKm > 0) return pp.intervalKm;
        }
        return 0;
    }

    /** فترة الشهور المسموح بها للجزء. */
    public int partIntervalMonths(String item) {
        Part p = lastPart(item);
        if (p != null && p.intervalMonths > 0) return p.intervalMonths;
        String key = partKey(item);
        for (PartPlan pp : plans) {
            if (samePart(partKey(pp.item), key) && pp.intervalMonths > 0) return pp.intervalMonths;
        }
        return 0;
    }

    /**
     * كم يبقى قبل تغيير جزء معين؟ يرجع -1 إن لم يوجد عداد مرجعي أو فترة،
     * أو إن طابق الاسم أكثر من قطعة. يرجع 0 إن تجاوزنا الفترة المسموحة.
     */
    public int kmToPart(String item) {
        // With an interval but no record, the whole interval is returned. e.g. every 40000, last
        // at 50000, odometer 82000 give 8000 left; at 95000 the result is clamped to 0.
        if (partMatches(item).size() > 1) return -1;
        int every = partIntervalKm(item);
        if (every <= 0) return -1;
        Part last = lastPart(item);
        if (last == null) return every;
        if (last.odometer <= 0 || odometer() <= 0) return -1;
        int used = odometer() - last.odometer;
        if (used < 0) used = 0;
        int left = every - used;
        return left >= 0 ? left : 0;
    }

    /** كم يوم تقريبي يبقى حتى يوصى بتغيير هذا الجزء؟ */
    public int daysToPart(String item, long now) {
        if (partMatches(item).size() > 1) return -1;
        int months = partIntervalMonths(item);
        if (months <= 0) return -1;
        Part last = lastPart(item);
        long ref = last == null ? 0 : last.at;
        if (ref <= 0) return -1;
        // A month counts as 30 days; e.g. a 6-month interval ends 180 days after last.at, and the
        // division truncates, so 10.9 days left gives 10.
        long ms = ref + months * 30L * 24L * 60L * 60L * 1000L - now;
        if (ms <= 0) return 0;
        return (int) (ms / (24L * 60L * 60L * 1000L));
    }

    /** هل تجاوزنا فترة تغيير جزء معين بالكيلومترات أو بالشهور؟ */
    public boolean partOverdue(String item, long now) {
        // The km test is strictly greater, so a part exactly at its interval is not overdue even
        // though kmToPart already returns 0 for it.
        if (partMatches(item).size() > 1) return false;
        Part last = lastPart(item);
        if (last == null) return false;
        int everyKm = partIntervalKm(item);
        if (everyKm > 0 && last.odometer > 0 && odometer() > 0
                && (odometer() - last.odometer) > everyKm) return true;
        int everyMonths = partIntervalMonths(item);
        if (everyMonths > 0 && last.at > 0
                && now > last.at + everyMonths * 30L * 24L * 60L * 60L * 1000L) return true;
        return false;
    }

    /** قائمة الأجزاء المتأخرة. */
    public List<String> partsOverdue(long now) {
        List<String> out = new ArrayList<>();
        for (String name : partNames()) {
            if (partOverdue(name, now)) out.add(name);
        }
        return out;
    }

    /** قائمة الأجزاء التي اقتربت فترتها (500 كم أو 30 يوم أو أقل). */
    public List<String> partsDue(long now) {
        List<String> out = new ArrayList<>();
        for (String name : partNames()) {
            int km = kmToPart(name);
            int days = daysToPart(name, now);
            // Both limits are inclusive, and overdue parts also land here because kmToPart clamps
            // to 0; a part with no record and an interval of 500 km or less is listed too.
            boolean soon = (km >= 0 && km <= 500) || (days >= 0 && days <= 30);
            if (soon) out.add(name);
        }
        return out;
    }

    /** الأجزاء التي لا يمكن حساب موعدها بالكيلومترات ولا بالأيام. */
    public List<String> partsUnknown() {
        List<String> out = new ArrayList<>();
        for (String name : partNames()) {
            // Reads the system clock itself, so the answer can differ from partsDue called with
            // another now.
            if (kmToPart(name) < 0 && daysToPart(name, System.currentTimeMillis()) < 0) {
                out.add(name);
            }
        }
        return out;
    }

    /** إجمالي مصاريف القطع الغيار في سنة. */
    public double spentPartsYear(long now) {
        double t = 0;
        // Unlike spentAll and spendInMonth, part records are counted here and in spentYear.
        for (Part p : parts) if (inYear(p.at, now)) t += p.total();
        return t;
    }

    /** مصاريف السنة كاملة (بنزين + زيت + صيانة + قطع). */
    public double spentYear(long now) {
        double t = fuelSpentYear(now);
        for (Oil o : oil) if (inYear(o.at, now)) t += o.total();
        for (Service s : service) if (inYear(s.at, now)) t += s.total();
        for (Part p : parts) if (inYear(p.at, now)) t += p.total();
        return t;
    }

    /** إجمالي المصاريف (بنزين + زيت + صيانة). */
    public double spentAll() {
        // Sums fuel, oil and services only; part records are not added here.
        double t = totalFuelCost();
        for (Oil o : oil) t += o.total();
        for (Service s : service) t += s.total();
        return t;
    }

    /** آخر تغيير زيت مسجل. */
    public Oil lastOil() {
        // Chosen by time, not list position; remindAfter relies on this to find the record to
        // change.
        Oil best = null;
        for (Oil o : oil) {
            if (best == null || o.at > best.at) best = o;
        }
        return best;
    }

    /** كم كيلومتر مرّت منذ تغيير الزيت الأخير؟ (-1 لو بدون مرجع). */
    public int kmSinceOil() {
        Oil last = lastOil();
        // Returns -1 when there is no reference, and a reading below the oil change's is clamped
        // to 0 rather than going negative.
        if (last == null || last.odometer <= 0 || odometer() <= 0) return -1;
        int used = odometer() - last.odometer;
        return used < 0 ? 0 : used;
    }

    /** بعد كم كيلومتر يُوصى بتغيير الزيت التالي؟ */
    public int kmToOil() {
        Oil last = lastOil();
        if (last == null) return -1;
        int used = kmSinceOil();
        if (used < 0) return -1;
        // e.g. an interval of 5000 with 4200 km used gives 800; past the interval it returns 0,
        // never a negative number.
        int left = last.intervalKm - used;
        return left < 0 ? 0 : left;
    }

    /** نحدّث فترة آخر تغيير زيت بحيث يحين التالي بعد km من الآن. */
    public void remindAfter(int km) {
        // Sets the interval so kmToOil afterwards returns km: with 3000 used and km 1000 the
        // interval becomes 4000. A new record takes the current odometer, which may be 0, and then
        // kmToOil stays -1.
        if (km <= 0) return;
        Oil last = lastOil();
        if (last == null) {
            // أوّل تذكير بدون تغيير سابق: نُسجّل تذكيراً افتراضياً بالعداد الحالي.
            Oil o = new Oil();
            o.at = System.currentTimeMillis();
            o.odometer = odometer();
            o.intervalKm = km;
            oil.add(o);
        } else {
            last.intervalKm = kmSinceOil() + km;
        }
    }

    /** كم تقريبياً يمشي يومياً؟ (لتوقع تاريخ تغيير الزيت). */
    public double kmPerDay(long now) {
        // Uses only standalone readings, oldest and newest by time. The span counts whole days
        // with a floor of 1: 10000 to 10900 over 30 days gives 30 km a day.
        if (odos.size() < 2) return 0;
        Odo oldest = null;
        Odo newest = null;
        for (Odo o : odos) {
            if (oldest == null || o.at < oldest.at) oldest = o;
            if (newest == null || o.at > newest.at) newest = o;
        }
        if (oldest == null || newest == null || oldest == newest) return 0;
        long span = Math.max(1, (newest.at - oldest.at) / (24L * 60L * 60L * 1000L));
        int km = newest.km - oldest.km;
        if (km <= 0) return 0;
        return (double) km / span;
    }

    /** متى تقريباً التغيير التالي للزيت (توقّع على ما مضى من استخدام). */
    public int daysToOil(long now) {
        double rate = kmPerDay(now);
        if (rate <= 0) return -1;
        int left = kmToOil();
        if (left < 0) return -1;
        if (left == 0) return 0;
        // Rounded up, so 800 km at 30 km a day gives 27 days; 0 km left returns 0 without
        // dividing.
        return (int) Math.ceil(left / rate);
    }

    /** آخر صيانة عامة. */
    public Service lastService() {
        Service best = null;
        for (Service s : service) {
            if (best == null || s.at > best.at) best = s;
        }
        return best;
    }

    /** آخر صيانة لعنصر معيّن بالاسم (باستخدام Arabic.norm). */
    public Service lastServiceMatching(String keyword) {
        // Matches when the normalized keyword appears anywhere in the normalized item, and takes
        // the latest by time.
        String k = Arabic.norm(keyword);
        if (k.isEmpty()) return null;
        Service best = null;
        for (Service s : service) {
            if (Arabic.norm(s.item).contains(k)) {
                if (best == null || s.at > best.at) best = s;
            }
        }
        return best;
    }

    /**
     * مدى تقريبي متبقٍ في الخزان (بالكم) بناءً على متوسط استهلاك آخر 3
     * شرائح. يرجع -1 لو آخر تعبئة ليست كاملة أو بلا لترات.
     */
    public double estimatedRangeKm() {
        // Takes the latest fill by time; unless it is full, -1 is returned. The rate comes from
        // the last three stretches, then the overall average, and 0 if neither exists.
        Fuel last = null;
        for (Fuel f : fuel) if (last == null || f.at > last.at) last = f;
        if (last == null || last.liters <= 0 || !last.full) return -1;
        double kmPerL = kmPerLiterLast(3);
        if (kmPerL <= 0) kmPerL = kmPerLiter();
        if (kmPerL <= 0) return 0;
        // الكم الممكنة من الخزان: نفترض كان فاضي (0%) وبعد آخر تعبئة فيها
        // last.liters. الكم المتبقي = (kmPerL * last.liters) - كم مشيناها
        // منذ آخر تعبئة. لو ما فيش عداد بعد التعبئة، نرجع الفيل الكامل.
        double capacity = kmPerL * last.liters;
        double driven = odometer() > last.odometer && last.odometer > 0
                ? (odometer() - last.odometer) : 0;
        double left = capacity - driven;
        return left < 0 ? 0 : left;
    }

    /** مصاريف كل شهر تقويمي في آخر n شهور. يرجع مصفوفة طولها n. */
    public double[] spendPerMonth(int n, long now) {
        // Steps back one calendar month at a time, and Calendar rolls the year over; e.g. n = 3 in
        // March gives January, February, March in that order.
        double[] out = new double[n];
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        long[] months = new long[n];
        int[] ys = new int[n];
        int[] ms = new int[n];
        for (int i = 0; i < n; i++) {
            ys[i] = c.get(Calendar.YEAR);
            ms[i] = c.get(Calendar.MONTH);
            c.add(Calendar.MONTH, -1);
        }
        // ترتيب النتيجة من الأقدم للأحدث.
        for (int i = 0; i < n; i++) {
            int idx = n - 1 - i;
            out[i] = spendInMonth(ys[idx], ms[idx]);
        }
        return out;
    }

    /**
     * One Calendar is reused for every record; fuel, oil and service totals are summed, part
     * records are not.
     */
    private double spendInMonth(int year, int month) {
        Calendar c = Calendar.getInstance();
        double t = 0;
        for (Fuel f : fuel) {
            c.setTimeInMillis(f.at);
            if (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) == month) {
                t += f.total;
            }
        }
        for (Oil o : oil) {
            c.setTimeInMillis(o.at);
            if (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) == month) {
                t += o.total();
            }
        }
        for (Service s : service) {
            c.setTimeInMillis(s.at);
            if (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) == month) {
                t += s.total();
            }
        }
        return t;
    }

    /** آخر تعبئة مسجلة. */
    public Fuel lastFuel() {
        // Chosen by time; attachReadingToLastFuel depends on this, not on the last added entry.
        Fuel last = null;
        for (Fuel f : fuel) if (last == null || f.at > last.at) last = f;
        return last;
    }

    /**
     * يُلحق قراءة عداد بآخر تعبئة إن سُجّلت خلال آخر 15 دقيقة ولم تُربط
     * بها قراءة بعد. يرجع true عند النجاح.
     */
    public boolean attachReadingToLastFuel(int km, long now) {
        if (km <= 0 || fuel.isEmpty()) return false;
        Fuel last = lastFuel();
        // e.g. a fill at t with now at t plus 10 minutes is accepted, while at t plus 16 minutes
        // it is not.
        if (now - last.at > 15 * 60 * 1000) return false;
        if (last.odoSaid) return false;   // عداد سبق وقيل مع التعبئة
        // Overwrites any odometer typed with the fill; odoSaid then blocks a second attach.
        last.odometer = km;
        last.odoSaid = true;
        // The reading is also stored as a standalone reading with the fill's time, so kmPerDay,
        // lastJumpKm and lastOdoAt see it.
        odos.add(new Odo(last.at, km));
        return true;
    }

    /** عدد السجلات (بنزين + زيت + صيانة + قراءات عداد). */
    public int size() {
        // Part records and plans are not counted.
        return fuel.size() + oil.size() + service.size() + odos.size();
    }
}
