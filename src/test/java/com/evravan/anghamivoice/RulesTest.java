/*
 * Plain JUnit tests (no Robolectric) of the pure-Java rules behind the voice and car jobs: the
 * command parser and its sentence helpers, spoken and written numbers, contact matching, the car
 * log figures, the voice detector, the set-up gate, odometer OCR clean-up, the yes/no confirm
 * step, the wake word with taught pairs, notification access and the listen gate. Expected values
 * are worked out from the code; car records use fixed timestamps and a fixed "now".
 */
package com.evravan.anghamivoice;

import static com.evravan.anghamivoice.CommandParser.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RulesTest {

    private static final long DAY = 24L * 60 * 60 * 1000;
    /** Mid-month noon UTC, so month and year checks hold in any device time zone. */
    private static final long NOW = at(2024, 6, 15);

    private static long at(int y, int m, int d) {
        return LocalDate.of(y, m, d).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    private static CommandParser.Cmd cmd(String said, int type) {
        CommandParser.Cmd c = CommandParser.parse(said);
        assertEquals(said, type, c.type);
        return c;
    }

    private static CarRecords.Fuel fill(CarRecords r, long at, double liters, double total, int odo, boolean full) {
        CarRecords.Fuel f = new CarRecords.Fuel(at, liters, liters > 0 ? total / liters : 0, total, odo);
        f.full = full;
        r.fuel.add(f);
        return f;
    }

    private static CarRecords.Part part(CarRecords r, String item, long at, int odo, int everyKm, int everyMonths) {
        CarRecords.Part p = new CarRecords.Part();
        p.item = item; p.at = at; p.odometer = odo; p.intervalKm = everyKm; p.intervalMonths = everyMonths;
        r.parts.add(p);
        return p;
    }

    @Test
    public void mediaAndPhoneCommands() {
        assertEquals("عمرو دياب تملي معاك", cmd("شغل عمرو دياب تملي معاك", SONG).text);
        assertEquals("عمرو دياب", cmd("شغل اغاني عمرو دياب", ARTIST).text);
        // Leading call verb and filler (على) are dropped from the contact.
        assertEquals("ماما", cmd("اتصل على ماما", CALL).text);
        cmd("اتصل باخر رقم", LAST_NUMBER);
        cmd("اقفل المكالمة", END_CALL);
        assertEquals(50, cmd("خلي الصوت خمسين", VOLUME).number);
        assertEquals(-1, cmd("علي الصوت", VOLUME).number);
        assertEquals(-2, cmd("وطي الصوت", VOLUME).number);
        cmd("وقف الاغنية", PAUSE);
        cmd("كمل الاغاني", RESUME);
        cmd("اللي بعدها", NEXT_TRACK);
        // تانية counts as "next" together with a song verb.
        cmd("شغل اغنية تانية", NEXT_TRACK);
        cmd("اللي قبلها", PREV_TRACK);
        cmd("شغل عدم الازعاج", DND_ON);
        cmd("الغي عدم الازعاج", DND_OFF);
        cmd("هنوصل امتي", ETA);
        cmd("طوارئ", EMERGENCY);
        cmd("اقرالي اخر رسالة جت", READ_LAST);
        cmd("رجعني للتطبيق", BACK);
        cmd("شغلي حاجة بحبها", LIKED);
        cmd("شغل الناس اللي بسمعهم", TOP);
        assertEquals(UNKNOWN, CommandParser.parse(null).type);
    }

    @Test
    public void placesMessagesAndCustomCommands() {
        assertEquals("مدينة نصر", cmd("وديني على مدينة نصر", NAV).text);
        // The recipient starts at the ل-prefixed word, with the ل dropped; the message rest is
        // split off later by ContactMatch.
        assertEquals("أحمد انا جاي في السكة",
                cmd("ابعت رسالة لأحمد انا جاي في السكة", MESSAGE).text);
        CommandParser.Cmd bind = cmd("اربط ماما بنادية", BIND);
        assertEquals("ماما", bind.alias);
        assertEquals("نادية", bind.text);
        assertEquals("البيت", cmd("احفظ المكان ده باسم البيت", SAVE_PLACE).text);
        assertEquals("مكاني", cmd("احفظ مكاني", SAVE_PLACE).text);
        assertEquals("الشغل", cmd("امسح مكان الشغل", DELETE_PLACE).text);
        CommandParser.Cmd custom = cmd("احفظ امر صباح الخير يعني شغل فيروز", CUSTOM);
        assertEquals("صباح الخير", custom.phrase);
        assertEquals("شغل فيروز", custom.text);
        assertEquals("بيتي", cmd("احفظ امر بيتي يعني وديني البيت", CUSTOM).phrase);
    }

    @Test
    public void carLogCommands() {
        assertEquals(45200, cmd("العداد 45200", CAR_ODO).number);
        cmd("العربية بتعمل كام كيلو في اللتر", CAR_KM_L);
        cmd("تكلفة الكيلو كام", CAR_COST_KM);
        cmd("صرفت كام على العربية", CAR_SPEND);
        CommandParser.Cmd oil = cmd("غيرت الزيت ب 350 جنيه على 45000", CAR_OIL);
        assertEquals(350, oil.number);
        assertEquals(45000, oil.km);
        // One number with a ب price cue is the price, not the odometer.
        CommandParser.Cmd oilPrice = cmd("غيرت الزيت ب350", CAR_OIL);
        assertEquals(350, oilPrice.number);
        assertEquals(0, oilPrice.km);
        cmd("فاضل كام على تغيير الزيت", CAR_OIL_LEFT);
        assertEquals(3000, cmd("فكرني اغير الزيت بعد 3000 كيلو", CAR_OIL_REMIND).number);
        // صيانة keeps the part word (فرامل) out of the part branch; money words leave the item.
        CommandParser.Cmd service = cmd("سجل صيانة الفرامل ب 800 على 52000", CAR_SERVICE);
        assertEquals(800, service.number);
        assertEquals("الفرامل", service.text);
        cmd("العربية هتمشي كام كيلو", CAR_RANGE);
        cmd("الاستهلاك زاد", CAR_TREND);
        cmd("مصاريف العربية في الشهور اللي فاتت", CAR_MONTHS);
        cmd("صرفت كام على البنزين", FUEL_TOTAL);
        CommandParser.Cmd part = cmd("غيرت فلتر الهوا ب300 على 60000", CAR_PART);
        assertEquals("فلتر الهوا", part.text);
        assertEquals(300, part.number);
        assertEquals(60000, part.km);
        CommandParser.Cmd planKm = cmd("فكرني اغير البوجيهات كل 20000 كيلو", CAR_PART_PLAN);
        assertEquals("بوجيهات", planKm.text);
        assertEquals(20000, planKm.number);
        assertFalse(planKm.months);
        CommandParser.Cmd planMonths = cmd("فكرني بتغيير البطارية كل 24 شهر", CAR_PART_PLAN);
        assertEquals("بطاريه", planMonths.text);
        assertEquals(24, planMonths.number);
        assertTrue(planMonths.months);
        assertEquals("تيل", cmd("فاضل كام على تغيير التيل", CAR_PART_DUE).text);
        cmd("انهي قطع مش معروف ميعادها", CAR_PART_UNKNOWN);
        cmd("فولت امتي اخر مرة", CAR_LAST_FILL);
        // A price word with consumption is the comparison, not the trend.
        cmd("البنزين غلي ولا الاستهلاك زاد", CAR_PRICE_VS_USE);
        assertEquals("المدام", cmd("بدل على عربية المدام", CAR_SWITCH).text);
        assertEquals("الفيات", cmd("ضيف عربية اسمها الفيات", CAR_ADD).text);
        cmd("عندي كام عربية", CAR_LIST);
    }

    @Test
    public void fuelFields() {
        CommandParser.Cmd all = cmd("حطيت 30 لتر بنزين 92 ب500 على 60000 من وطنية فول", FUEL);
        assertEquals(30.0, all.liters, 0);
        assertEquals(500, all.number);
        assertEquals(60000, all.km);
        assertEquals("92", all.fuelType);
        assertEquals("وطنيه", all.station);
        assertEquals(1, all.tank);
        assertTrue(all.full);
        CommandParser.Cmd partial = cmd("حطيت بنزين ب 200 شويه", FUEL);
        assertEquals(200, partial.number);
        assertEquals(0, partial.tank);
        assertFalse(partial.full);
        // No tank word: tank unknown (the app then asks). Unlabelled numbers fill price, then km.
        CommandParser.Cmd unknown = cmd("حطيت بنزين 300 و 61000", FUEL);
        assertEquals(-1, unknown.tank);
        assertEquals(300, unknown.number);
        assertEquals(61000, unknown.km);
        assertEquals(0.0, unknown.liters, 0);
    }

    @Test
    public void sentenceHelpers() {
        // Split on a standalone و and on و glued to a command verb; وديني itself is not split.
        assertEquals(Arrays.asList("وديني البيت", "شغل فيروز"), CommandParser.segments("وديني البيت وشغل فيروز"));
        assertEquals(Arrays.asList("وقف الاغنية", "اتصل على ماما"), CommandParser.segments("وقف الاغنية و اتصل على ماما"));
        assertEquals(Collections.singletonList("شغل عمرو دياب"), CommandParser.segments("شغل عمرو دياب"));
        assertEquals("شغل فيروز", CommandParser.stripWake("يا انغامي شغل فيروز"));
        assertEquals("وديني البيت", CommandParser.stripWake("أغنية وديني البيت"));
        assertEquals("يا انغامي", CommandParser.stripWake("يا انغامي"));
        CommandParser.Cmd c = cmd("يا انغامي شغل فيروز", SONG);
        assertEquals("شغل فيروز", c.spoken);
        assertEquals("فيروز", c.text);
        assertTrue(CommandParser.vague("شغل اي حاجة"));
        assertFalse(CommandParser.vague("شغل فيروز"));
        assertTrue(CommandParser.appOpenPhrase("افتح أنغامي من فضلك"));
        assertFalse(CommandParser.appOpenPhrase("افتح انغامي وشغل فيروز"));
        assertFalse(CommandParser.appOpenPhrase("انغامي"));
    }

    @Test
    public void spokenAndWrittenNumbers() {
        assertEquals(25, ArabicNumbers.parse("خمسة وعشرين"));
        assertEquals(13, ArabicNumbers.parse("ثلاثة عشر"));
        assertEquals(300, ArabicNumbers.parse("تلات مية"));
        assertEquals(2500, ArabicNumbers.parse("الفين وخمسمية"));
        assertEquals(45300, ArabicNumbers.parse("خمسة وأربعين ألف وتلتمية"));
        assertEquals(45200, ArabicNumbers.parse("٤٥٢٠٠"));
        // Digits read with the number words around them, and a lone digit counts too.
        assertEquals(45000, ArabicNumbers.parse("45 ألف"));
        assertEquals(500, ArabicNumbers.parse("5 مية"));
        assertEquals(7, ArabicNumbers.parse("7"));
        assertEquals(-1, ArabicNumbers.parse("مش عارف"));
        assertEquals("45,200", Digits.of(45200));
        assertEquals("1,235", Digits.money(1234.5));
        assertEquals("0", Digits.money(-0.4));
        assertEquals("45,200.5", Digits.latin("٤٥٬٢٠٠٫٥"));
        assertEquals(45200, Digits.parse("45,200 كم"));
        assertEquals(45200, Digits.parse("٤٥٢٠٠"));
        assertEquals(-1, Digits.parse("مفيش"));
    }

    @Test
    public void contactMatch() {
        List<ContactMatch.Entry> book = Arrays.asList(
                new ContactMatch.Entry("أحمد", "0100"), new ContactMatch.Entry("أحمد علي", "0111"),
                new ContactMatch.Entry("ماما", "0122"), new ContactMatch.Entry("محمد حسن", "0133"),
                new ContactMatch.Entry("محمد سامي", "0144"));
        // The longest name wins, and the words after it are the message.
        ContactMatch.Match m = ContactMatch.best(
                CommandParser.parse("ابعت رسالة لأحمد علي انا جاي في السكة").text, book);
        assertEquals("أحمد علي", m.name);
        assertEquals("0111", m.phone);
        assertEquals("انا جاي في السكة", m.rest);
        assertEquals(2, m.matchedWords);
        // One word hitting two names: the single exact name is taken.
        m = ContactMatch.best("احمد اتأخرت شوية", book);
        assertEquals("0100", m.phone);
        assertEquals("اتأخرت شوية", m.rest);
        // A glued ل is retried without it.
        m = ContactMatch.best("لماما وحشتيني", book);
        assertEquals("ماما", m.name);
        assertEquals("وحشتيني", m.rest);
        m = ContactMatch.best("محمد انا وصلت", book);
        assertFalse(m.found());
        assertEquals(Arrays.asList("محمد حسن", "محمد سامي"), m.ambiguous);
        // A spoken number is the phone even with no contacts read (no permission).
        m = ContactMatch.best("01012345678 انا في الطريق", new java.util.ArrayList<ContactMatch.Entry>());
        assertEquals("01012345678", m.phone);
        assertEquals("انا في الطريق", m.rest);
        assertFalse(ContactMatch.best("مجدي ازيك", book).found());
        m = ContactMatch.fromAlias("حبيبتي الغالية هتأخر ساعة", "حبيبتي الغالية", "نادية", "0155");
        assertEquals("نادية", m.name);
        assertEquals("0155", m.phone);
        assertEquals("هتأخر ساعة", m.rest);
    }

    @Test
    public void fuelFigures() {
        CarRecords r = new CarRecords();
        fill(r, at(2024, 5, 1), 25, 300, 9770, false);   // start: its litres never count
        fill(r, at(2024, 5, 5), 40, 500, 10000, true);   // 230 km / 40 L
        fill(r, at(2024, 5, 9), 20, 250, 10200, false);  // 200 km / 20 L
        fill(r, at(2024, 5, 14), 30, 375, 10600, true);  // 400 km / 30 L
        fill(r, at(2024, 5, 20), 35, 450, 11020, true);  // 420 km / 35 L
        assertEquals(1250.0 / 125, r.kmPerLiter(), 1e-9);
        // Full-to-full takes the stretches after the first full fill: 1020 km / 85 L.
        boolean[] steady = new boolean[1];
        assertEquals(12.0, r.kmPerLiterBest(steady), 1e-9);
        assertTrue(steady[0]);
        assertEquals(1575.0 / 1250, r.costPerKm(), 1e-9);
        assertFalse(r.fullToFullSuspect());
        // Range: last full fill 35 L at 12 km/L (last three stretches), 100 km driven since.
        r.odos.add(new CarRecords.Odo(at(2024, 5, 22), 11120));
        assertEquals(320.0, r.estimatedRangeKm(), 1e-9);

        // A last full pair at 5 km/L against a 12 km/L baseline is suspect; the last stretch is
        // 5 against 10 over the earlier ones, so 50% worse.
        fill(r, at(2024, 5, 25), 40, 480, 11220, true);
        assertTrue(r.fullToFullSuspect());
        assertEquals(0.5, r.consumptionWorseBy(), 1e-9);
        fill(r, at(2024, 5, 27), 10, 120, 0, false);
        assertEquals(-1.0, r.estimatedRangeKm(), 0);

        // No full pair: the overall figure, flagged as not steady.
        CarRecords partial = new CarRecords();
        fill(partial, at(2024, 5, 1), 30, 360, 10000, false);
        fill(partial, at(2024, 5, 10), 25, 300, 10300, false);
        steady[0] = true;
        assertEquals(12.0, partial.kmPerLiterBest(steady), 1e-9);
        assertFalse(steady[0]);
        assertTrue(Double.isNaN(partial.consumptionWorseBy()));
    }

    @Test
    public void spendingByMonth() {
        CarRecords r = new CarRecords();
        fill(r, at(2023, 12, 15), 20, 240, 0, true);     // last year: outside both windows
        fill(r, at(2024, 1, 15), 25, 300, 0, true);
        fill(r, at(2024, 6, 10), 20, 250, 0, true);
        CarRecords.Oil oil = new CarRecords.Oil();
        oil.at = at(2024, 6, 12); oil.oilCost = 400; oil.filterCost = 100;
        r.oil.add(oil);
        CarRecords.Service s = new CarRecords.Service();
        s.at = at(2024, 4, 15); s.parts = 200; s.labor = 100;
        r.service.add(s);
        part(r, "بطاريه", at(2024, 6, 1), 0, 0, 0).parts = 900;  // parts are not in the chart
        // Index 0 is five months back (January), index 5 this month (June).
        assertArrayEquals(new double[] { 300, 0, 0, 300, 0, 750 }, r.spendPerMonth(6, NOW), 1e-9);
        assertEquals(250.0, r.fuelSpentMonth(NOW), 1e-9);
        assertEquals(550.0, r.fuelSpentYear(NOW), 1e-9);
    }

    @Test
    public void oilDue() {
        CarRecords r = new CarRecords();
        CarRecords.Oil oil = new CarRecords.Oil();
        oil.at = at(2024, 5, 1); oil.odometer = 40000;
        r.oil.add(oil);
        r.odos.add(new CarRecords.Odo(at(2024, 5, 1), 40000));
        r.odos.add(new CarRecords.Odo(at(2024, 5, 31), 40900));  // 30 km a day
        assertEquals(900, r.kmSinceOil());
        assertEquals(4100, r.kmToOil());
        assertEquals(137, r.daysToOil(NOW));                     // ceil(4100 / 30)
        r.remindAfter(1000);
        assertEquals(1900, oil.intervalKm);
        assertEquals(1000, r.kmToOil());
        assertEquals(34, r.daysToOil(NOW));
        r.odos.add(new CarRecords.Odo(at(2024, 6, 10), 42000));  // past the interval
        assertEquals(0, r.kmToOil());
        assertEquals(0, r.daysToOil(NOW));
    }

    @Test
    public void partsDue() {
        CarRecords r = new CarRecords();
        r.odos.add(new CarRecords.Odo(NOW, 82000));
        part(r, "فلتر هوا", NOW - 100 * DAY, 50000, 40000, 0);
        part(r, "بطاريه", NOW - 169 * DAY - DAY / 2, 70000, 0, 6);
        part(r, "تيل", NOW - 100 * DAY, 60000, 20000, 0);
        part(r, "مساحات", NOW - 10 * DAY, 80000, 0, 0);
        CarRecords.PartPlan plan = new CarRecords.PartPlan();
        plan.item = "كاوتش"; plan.intervalKm = 40000;
        r.plans.add(plan);
        assertEquals(8000, r.kmToPart("الفلتر هوا"));           // article folded
        assertEquals(0, r.kmToPart("تيل"));                     // overdue clamps to 0
        assertEquals(40000, r.kmToPart("كاوتش"));               // plan only: whole interval
        assertEquals(-1, r.kmToPart("بطاريه"));
        assertEquals(10, r.daysToPart("بطاريه", NOW));          // 10.5 days left, truncated
        assertEquals(-1, r.daysToPart("فلتر هوا", NOW));
        assertEquals(Arrays.asList("بطاريه", "تيل"), r.partsDue(NOW));
        assertEquals(Collections.singletonList("تيل"), r.partsOverdue(NOW));
        assertEquals(Collections.singletonList("مساحات"), r.partsUnknown());
        // A name shared by two parts is refused rather than guessed.
        CarRecords.PartPlan oilFilter = new CarRecords.PartPlan();
        oilFilter.item = "فلتر زيت"; oilFilter.intervalKm = 10000;
        r.plans.add(oilFilter);
        assertEquals(-1, r.kmToPart("فلتر"));
    }

    @Test
    public void voiceActivity() {
        assertEquals(300.0, Vad.rms(new short[] { 300, -300, 300, -300 }, 4), 1e-9);
        // Starting floor 250: the threshold is 750, strictly above.
        assertFalse(new Vad().feed(750));
        Vad v = new Vad();
        assertTrue(v.feed(800));
        for (int i = 0; i < 8; i++) assertTrue("hangover " + i, v.feed(0));
        assertFalse(v.feed(0));
        assertFalse(v.inSpeech());
        // Silence lowers the floor, but not under 120, so the threshold settles at 360.
        Vad quiet = new Vad();
        for (int i = 0; i < 200; i++) quiet.feed(0);
        assertFalse(quiet.feed(350));
        assertTrue(quiet.feed(400));
    }

    @Test
    public void setupGate() {
        assertEquals(SetupGate.OK, SetupGate.missing(true, true));
        assertEquals(SetupGate.NEED_MODEL, SetupGate.missing(false, true));
        assertEquals(SetupGate.NEED_NOTIF, SetupGate.missing(true, false));
        assertEquals(SetupGate.NEED_BOTH, SetupGate.missing(false, false));
        int[] states = { SetupGate.OK, SetupGate.NEED_MODEL, SetupGate.NEED_NOTIF, SetupGate.NEED_BOTH };
        boolean[] listen = { true, false, true, false };
        boolean[] media = { true, true, false, false };
        for (int i = 0; i < 4; i++) {
            assertEquals(listen[i], SetupGate.canListen(states[i]));
            assertEquals(!listen[i], SetupGate.needsModel(states[i]));
            assertEquals(media[i], SetupGate.canControlMedia(states[i]));
            assertEquals(!media[i], SetupGate.needsNotif(states[i]));
        }
    }

    @Test
    public void odometerText() {
        assertEquals("105254", OdoText.digits("1O5,2S4 km"));
        assertEquals("12868", OdoText.digits("|Z8GB"));
        assertEquals("1234567", OdoText.digits("12345678"));
        assertEquals("", OdoText.digits("l2"));
        assertEquals("", OdoText.digits(null));
    }

    @Test
    public void confirmYesNo() {
        assertEquals(ConfirmGate.YES, read("أيوه"));
        assertEquals(ConfirmGate.YES, read("ماشي يلا"));
        assertEquals(ConfirmGate.NO, read("لأ بلاش"));
        assertEquals(ConfirmGate.YES, read("اه لا"));             // yes wins
        assertEquals(ConfirmGate.UNCLEAR, read("ممكن بعدين"));
        assertEquals(ConfirmGate.UNCLEAR, ConfirmGate.read("  ", true, true, false));
    }

    private static int read(String said) {
        return ConfirmGate.read(said, true, YesNo.isYes(said), YesNo.isNo(said));
    }

    @Test
    public void wakeWord() {
        Arabic.loadPairs("");
        assertTrue(WakeWord.matches("يا أنغامي"));
        assertTrue(WakeWord.matches("أغنية"));
        assertTrue(WakeWord.matches("مزيقا"));                   // one edit from مزيكا
        assertFalse(WakeWord.matches("مزرعة"));                   // two edits
        assertFalse(WakeWord.matches("شغل فيروز"));
        assertFalse(WakeWord.matches("مسيكا"));
        assertEquals("مسك>غن", Arabic.addPair("مسيكا", WakeWord.WORD));
        assertTrue(WakeWord.matches("مسيكا"));
        // The pairs survive a save and reload through pairsCsv / loadPairs.
        String csv = Arabic.pairsCsv();
        Arabic.loadPairs("");
        assertFalse(WakeWord.matches("مسيكا"));
        Arabic.loadPairs(csv);
        assertTrue(WakeWord.matches("مسيكا"));
        Arabic.loadPairs("");
    }

    @Test
    public void notificationAccessAndListenGate() {
        String pkg = "com.evravan.anghamivoice";
        assertTrue(NotificationAccess.contains("com.other/com.other.L:" + pkg + "/" + pkg + ".NotifyReader", pkg));
        assertFalse(NotificationAccess.contains(pkg + ".extra/" + pkg + ".extra.L", pkg));
        assertFalse(NotificationAccess.contains(null, pkg));
        assertTrue(ListenGate.quiet(true, 5000, 0));
        assertTrue(ListenGate.quiet(false, 1999, 2000));
        assertFalse(ListenGate.quiet(false, 2000, 2000));
    }
}
