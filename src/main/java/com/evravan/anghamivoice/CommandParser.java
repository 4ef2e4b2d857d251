/*
 * Turns one spoken Arabic utterance into a Cmd holding a type code and the extracted arguments.
 * parse strips a leading wake phrase, tokenizes, then tries keyword rules in a fixed priority
 * order: custom command, garage log, messages and alerts, refuel, calls, volume, playback, bind,
 * places, favourites, call, message, navigation and artist. It returns on the first rule that fits
 * and otherwise falls back to a song search. Extractors re-split the raw text on whitespace and
 * index it with token positions, so results keep the user's wording. The only shared state is
 * static keyword tables filled at class load, so every method is stateless.
 */
package com.evravan.anghamivoice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses Arabic (Egyptian-dialect) voice commands into a typed action.
 */
public class CommandParser {

    /**
     * Each parse branch sets exactly one of these codes in Cmd.type. UNKNOWN is left only for null
     * input or input that is empty after the wake phrase is removed, because every other path ends
     * in SONG.
     */
    public static final int UNKNOWN = 0,
            SONG = 1,
            NAV = 2,
            MESSAGE = 3,
            CALL = 4,
            LIKED = 5,
            TOP = 6,
            SAVE_PLACE = 7,
            BIND = 8,
            DELETE_PLACE = 9,
            PAUSE = 10,
            RESUME = 11,
            NEXT_TRACK = 12,
            PREV_TRACK = 13,
            VOLUME = 14,
            LAST_NUMBER = 15,
            END_CALL = 16,
            FUEL = 17,
            FUEL_TOTAL = 18,
            CUSTOM = 19,
            ETA = 20,
            DND_ON = 21,
            DND_OFF = 22,
            EMERGENCY = 23,
            READ_LAST = 24;
    // Personal car assistant (garage log).
    public static final int CAR_ODO = 30,
            CAR_KM_L = 31,
            CAR_COST_KM = 32,
            CAR_SPEND = 33,
            CAR_OIL = 34,
            CAR_OIL_LEFT = 35,
            CAR_SERVICE = 36,
            CAR_RANGE = 37,
            CAR_OIL_REMIND = 38,
            CAR_TREND = 39,
            CAR_MONTHS = 40;
    /**
     * Continues the numbering after CAR_MONTHS. Cmd carries the type only as an int, so every code
     * must stay distinct from all the others.
     */
    public static final int BACK = 41,
            ARTIST = 42,
            CAR_PART = 43,
            CAR_PART_PLAN = 44,
            CAR_PART_DUE = 45,
            CAR_PART_UNKNOWN = 46,
            CAR_LAST_FILL = 47,
            CAR_PRICE_VS_USE = 48,
            CAR_SWITCH = 49,
            CAR_ADD = 50,
            CAR_LIST = 51;

    /**
     * Matched through inSet, so a token also counts when it carries a leading ال or one extra
     * trailing letter.
     */
    private static final Set<String> CALL_VERBS = new HashSet<>(Arrays.asList(
            "اتصل", "اتصلي", "اتصللي", "كلم", "كلمي", "كلملي", "رن", "رني", "رنلي", "رنعلى", "اعمل"));
    /**
     * When any of these is present the CALL branch is skipped, so an utterance mixing call and
     * send words is tried as a MESSAGE instead.
     */
    private static final Set<String> SEND_VERBS = new HashSet<>(Arrays.asList(
            "ابعت", "ابعتها", "بعت", "بعتلها", "ابعتله", "رساله", "رسالة", "واتس", "واتساب", "قول", "قوله", "قولي"));
    private static final Set<String> NAV_VERBS = new HashSet<>(Arrays.asList(
            "وديني", "ودينا", "ودينيلى", "روح", "روحي", "خدني", "خذني", "وصلني", "وجهني",
            "خرايط", "خريطه", "خريطة", "ملاحه", "ملاحة", "نافيجيت", "الخرايط", "مابس", "maps"));
    private static final Set<String> SONG_VERBS = new HashSet<>(Arrays.asList(
            "شغل", "شغلي", "شغللي", "سمعني", "سمعيني", "هات", "هاتلي", "اعزف", "اعزفي", "دور", "دورلي", "فتح", "افتح"));
    /**
     * Gates both the CUSTOM rule at the top of parse and SAVE_PLACE. These words are not in
     * ALL_VERBS, so afterVerb never skips them.
     */
    private static final Set<String> SAVE_VERBS = new HashSet<>(Arrays.asList(
            "احفظ", "احفظلي", "سجل", "خزن"));
    private static final Set<String> TOP_VERBS = new HashSet<>(Arrays.asList(
            "بحبهم", "بسمعهم", "المفضلين", "مفضليني"));
    private static final Set<String> LIKED_VERBS = new HashSet<>(Arrays.asList(
            "بحبها", "بحبه", "بموت", "المفضله"));

    /**
     * Union of the call, send, nav and song sets, built in the static block below. afterVerb skips
     * any of these words whichever set chose the branch, and segments splits an utterance on them.
     */
    private static final Set<String> ALL_VERBS = new HashSet<>();

    static {
        ALL_VERBS.addAll(CALL_VERBS);
        ALL_VERBS.addAll(SEND_VERBS);
        ALL_VERBS.addAll(NAV_VERBS);
        ALL_VERBS.addAll(SONG_VERBS);
    }

    /**
     * Dropped by afterVerb only when skipFiller is true, which covers CALL and NAV but not SONG.
     * findLam also refuses to treat these as a recipient.
     */
    private static final Set<String> FILLER = new HashSet<>(Arrays.asList(
            "يا", "لي", "لو", "سمحت", "من", "فضلك", "على", "علي", "الى", "إلى", "ل", "في",
            "ف", "مكان", "بتاع", "انا", "عايز", "عاوز", "ممكن", "ب", "بلي", "دلوقتي", "حالي", "حاليا", "رقم", "نمره", "نمرة"));

    /**
     * Compared exactly, or after a leading ال. The two generic entries at the end make partName
     * return "".
     */
    static final String[] PART_WORDS = {
            "فلتر", "فلاتر", "بوجيه", "بوجيهات", "بطاريه", "سير", "كاتينه", "فرامل", "تيل", "اطارات",
            "كاوتش", "تكييف", "مساحات", "طرمبه", "ردياتير", "قطع", "قطعه" };
    static final String[] ARTIST_WORDS = { "اغاني", "اغانى", "اغنيات", "كوكتيل", "البومات", "البوم", "ميكس" };

    /**
     * Three ways to match: exact, with a leading ال removed, or, for tokens longer than three
     * characters, with the last character removed. A 5-character token whose first 4 characters
     * are in the set matches; a 3-character token matches only exactly or after dropping ال.
     */
    private static boolean inSet(String t, Set<String> all) {
        if (t.isEmpty()) return false;
        if (all.contains(t)) return true;
        if (t.startsWith("ال") && all.contains(t.substring(2))) return true;
        if (t.length() > 3 && all.contains(t.substring(0, t.length() - 1))) return true;
        return false;
    }

    private static boolean containsAny(List<String> toks, Set<String> set) {
        for (String t : toks) if (inSet(t, set)) return true;
        return false;
    }

    private static boolean hasWord(List<String> toks, String[] words) {
        for (String t : toks) for (String w : words) if (t.equals(w)) return true;
        return false;
    }

    /** "Go back to the app" phrases. */
    static boolean isBackPhrase(List<String> toks) {
        // Three rules apply: one of the fixed words anywhere in the utterance; ارجع as the first
        // token, alone or with an app word, لي or للتطبيق; or a single-token utterance of خلص or
        // بره. appWord is used only in the ارجع case.
        if (toks.isEmpty()) return false;
        if (toks.contains("رجعني") || toks.contains("رجعنی") || toks.contains("رجعنى")) return true;
        boolean appWord = toks.contains("التطبيق") || toks.contains("الرئيسي") || toks.contains("الشاشه")
                || toks.contains("الشاشة") || toks.contains("المساعد") || toks.contains("البرنامج");
        if (toks.get(0).equals("ارجع")) {
            return toks.size() == 1 || appWord || toks.contains("لي") || toks.contains("للتطبيق");
        }
        return toks.size() == 1 && (toks.get(0).equals("خلص") || toks.get(0).equals("بره"));
    }

    /**
     * Mutable result record. Its defaults mean "absent": number -1, tank -1, km 0, liters 0 and
     * empty strings. Several branches replace a -1 number with 0 before returning.
     */
    public static class Cmd {
        public int type = UNKNOWN;
        public String text = "";   // destination / contact / name / query
        public String body = "";   // message body
        public String alias = "";  // bind alias
        public int number = -1;    // numeric argument (price, odometer, volume, ...)
        public int tank = -1;     // fuel: 1 full, 0 partial, -1 unknown
        public int km = 0; // odometer reading
        public boolean months = false; // part plan: the number is in months
        public String phrase = ""; // custom command trigger phrase
        public String station = ""; // refuel: station name
        public String fuelType = ""; // refuel: fuel grade (80/90/92/95/98)
        public double liters = 0; // refuel liters
        /**
         * Set only by the refuel branch: true when a full-tank word appears and no partial-fill
         * word does.
         */
        public boolean full = false;
        public String spoken = ""; // the utterance with the wake word stripped
    }

    public static Cmd parse(String raw) {
        Cmd c = new Cmd();
        // Null input returns UNKNOWN with an empty spoken field.
        if (raw == null) return c;
        // The wake phrase is removed before spoken is recorded, so spoken and every extracted
        // field exclude it.
        raw = stripWake(raw);
        c.spoken = raw;
        // Token indices are later used as indexes into raw.split on whitespace, so the two lists
        // are assumed to line up word for word.
        List<String> toks = Arabic.tokens(raw);
        // An utterance that is only a wake phrase still yields UNKNOWN, but spoken is kept.
        if (toks.isEmpty()) return c;
        // Custom command: "<save verb> امر <phrase> يعني <action>".
        if (containsAny(toks, SAVE_VERBS) && toks.contains("امر") && toks.contains("يعني")) {
            // Uses the first امر and the first يعني. Example: tokens [احفظ, امر, X, Y, يعني, Z]
            // give phraseStart 2 and a 4, so phrase is X Y and text is Z. Without a phrase word or
            // an action word, the rule falls through to the later ones.
            int a = toks.indexOf("يعني");
            int phraseStart = toks.indexOf("امر") + 1;
            if (a > phraseStart && a + 1 < toks.size()) {
                c.type = CUSTOM;
                c.phrase = joinTokens(raw, phraseStart, a);
                c.text = joinTokens(raw, a + 1, toks.size());
                return c;
            }
        }
        // ===== Personal car assistant (garage log) =====
        boolean odometer = toks.contains("العداد") || toks.contains("عداد");
        boolean oil = toks.contains("الزيت") || toks.contains("زيت");
        boolean kmWord = toks.contains("كيلو") || toks.contains("كيلومتر")
                || toks.contains("الكيلو") || toks.contains("الكيلومتر");
        boolean question = toks.contains("كام") || toks.contains("فاضل") || toks.contains("امتي")
                || toks.contains("اقوللي") || toks.contains("قولي") || toks.contains("احسب")
                || toks.contains("احسبلي");
        boolean carWord = toks.contains("عربيه") || toks.contains("العربيه")
                || toks.contains("عربيتي") || toks.contains("سياره") || toks.contains("السياره");
        // Switching is tested before adding and listing because all three need a car word. The
        // first rule to match wins.
        if (carWord && (toks.contains("بدل") || toks.contains("بدّل") || toks.contains("حول")
                || toks.contains("حوللي") || toks.contains("غير") || toks.contains("سجل_في"))) {
            c.type = CAR_SWITCH;
            // Fallback chain for the car name: the words after a preposition, then the words after
            // a car word, then the whole utterance with car and filler words stripped by carName.
            c.text = carName(afterWord(raw, new String[] { "علي", "على", "الي", "إلى", "ل" }));
            if (c.text.isEmpty()) c.text = carName(afterWord(raw, new String[] { "عربيه", "العربيه", "سياره" }));
            if (c.text.isEmpty()) c.text = carName(raw);
            return c;
        }
        if ((toks.contains("ضيف") || toks.contains("اضف") || toks.contains("أضف")) && carWord) {
            c.type = CAR_ADD;
            c.text = carName(afterWord(raw, new String[] { "عربيه", "العربيه", "سياره", "السياره" }));
            return c;
        }
        // Listing needs a car word, a question word and a possession word together, so a car word
        // with a question alone falls through.
        if (carWord && (toks.contains("كام") || toks.contains("انهي")
                || toks.contains("إيه") || toks.contains("ايه"))
                && (toks.contains("عندي") || toks.contains("معايا") || toks.contains("مسجل"))) {
            c.type = CAR_LIST;
            return c;
        }
        boolean fuel = toks.contains("فولت") || toks.contains("تموين") || toks.contains("مونت")
                || toks.contains("فولت_امتي");
        boolean when = toks.contains("امتي") || toks.contains("امتى");
        boolean was = toks.contains("كانت") || toks.contains("كان");
        boolean last = toks.contains("اخر") || toks.contains("آخر");
        // Answers when the last fill happened. It needs a fill word plus either a when-word, or
        // both a past-tense word and a last-word.
        if (fuel && (when || (was && last))) { c.type = CAR_LAST_FILL; return c; }
        boolean gly = toks.contains("اغلي") || toks.contains("أغلي") || toks.contains("غلي")
                || toks.contains("السعر") || toks.contains("سعر");
        boolean cons = toks.contains("الاستهلاك") || toks.contains("استهلاك");
        // A price word together with consumption, ولا or a petrol word is a price-versus-use
        // comparison. This is checked before refuel logging, so a logged fill that mentions a
        // price word never reaches FUEL.
        if ((gly && cons) || (gly && toks.contains("ولا"))
                || (gly && (toks.contains("بنزين") || toks.contains("البنزين")))) {
            c.type = CAR_PRICE_VS_USE; return c;
        }
        // Blocks the odometer rule so that a refuel utterance that also gives an odometer reading
        // reaches the refuel branch.
        boolean hasFuelWord = toks.contains("بنزين") || toks.contains("البنزين")
                || toks.contains("فولت") || toks.contains("تموين") || toks.contains("مونت")
                || toks.contains("حطيت");
        if ((toks.contains("مش") || toks.contains("مفيش"))
                && (toks.contains("عارف") || toks.contains("معروف") || toks.contains("معروفه"))
                && (toks.contains("احسب") || toks.contains("احسبه") || toks.contains("قطع") || toks.contains("قطعه"))) {
            c.type = CAR_PART_UNKNOWN; return c;
        }
        // The part branch is skipped when صيانه appears, which leaves that utterance to
        // CAR_SERVICE. If no sub-case below matches, control falls through to the general car
        // rules.
        if (hasPartWord(toks) && !toks.contains("صيانه")) {
            String part = partName(toks);
            boolean done = toks.contains("غيرت") || toks.contains("جبت")
                    || toks.contains("عملت") || toks.contains("سجل");
            boolean plan = toks.contains("فكرني") || toks.contains("فكرنى")
                    || toks.contains("نبهني") || toks.contains("نبهنى");
            // A reminder is checked before a record, so an utterance with both kinds of words
            // becomes a plan.
            if (plan) {
                c.type = CAR_PART_PLAN; c.text = part;
                // Takes the first number in the utterance as the interval. The months flag tells
                // the caller whether that number counts months rather than kilometres.
                java.util.List<Integer> pn = numbers(toks); c.number = pn.isEmpty() ? -1 : pn.get(0);
                c.months = toks.contains("شهر") || toks.contains("شهور") || toks.contains("شهور")
                        || toks.contains("اشهر") || toks.contains("أشهر");
                return c;
            }
            if (done) {
                c.type = CAR_PART; c.text = part;
                // Missing values (-1) become 0, so CAR_PART never carries a negative price or km.
                int[] mo = moneyAndOdo(toks);
                c.number = mo[0] > 0 ? mo[0] : 0; c.km = mo[1] > 0 ? mo[1] : 0;
                return c;
            }
            if ((toks.contains("مش") || toks.contains("معروف") || toks.contains("معروفه")
                    || toks.contains("مش_معروف")) && toks.contains("مش")) {
                c.type = CAR_PART_UNKNOWN; c.text = "";
                return c;
            }
            // Any question or due-word makes this a due-date query. Without one, the part
            // utterance falls through to the rules after this block.
            if (question || toks.contains("قرب") || toks.contains("موعد")
                    || toks.contains("مواعيد") || toks.contains("فاضل")
                    || toks.contains("باقي") || toks.contains("متبقي")) {
                c.type = CAR_PART_DUE; c.text = part;
                return c;
            }
        }
        // number(toks) returns the first numeric token, so 0 or no number skips the rule. A
        // question word makes it fall through to the question rules.
        if (odometer && !question && !hasFuelWord && number(toks) > 0) { c.type = CAR_ODO; c.number = number(toks); return c; }
        // Order matters: a question about oil is tested before a reminder, and a reminder before a
        // record of a change.
        if (oil && question) { c.type = CAR_OIL_LEFT; return c; }
        if (oil && (toks.contains("فكرني") || toks.contains("فكرنى") || toks.contains("نبهني"))) {
            c.type = CAR_OIL_REMIND; c.number = number(toks); return c;
        }
        if (oil && (toks.contains("غيرت") || toks.contains("جبت") || toks.contains("عملت"))) {
            c.type = CAR_OIL;
            // "علي" with two numbers means price then odometer; a "ب"/"جنيه" cue
            // marks a lone number as the price.
            java.util.List<Integer> nums = numbers(toks);
            // Example: numbers [350, 45000] with علي give price 350 and km 45000. A single ب250
            // gives price 250. A single bare 45000 with no price cue is taken as km.
            boolean g = toks.contains("جنيه");
            boolean on = toks.contains("علي") || toks.contains("على");
            // A price cue is a standalone ب followed by a numeric token, or (next line) a token
            // with ب attached to its digits.
            if (!g) { for (int i = 0; i + 1 < toks.size(); i++) if (toks.get(i).equals("ب") && number(Arrays.asList(toks.get(i + 1))) >= 0) { g = true; break; } }
            if (!g) { for (String tk : toks) if (tk.length() > 1 && tk.startsWith("ب") && number(Arrays.asList(tk.substring(1))) >= 0) { g = true; break; } }
            if (on && nums.size() >= 2) { c.number = nums.get(0); c.km = nums.get(1); }
            else if (g && !nums.isEmpty()) { c.number = nums.get(0); }   // one number with a price cue = the price
            else if (!nums.isEmpty()) { c.km = nums.get(0); }
            // Only the price is forced to be non-negative. km keeps its default of 0 when absent.
            if (c.number < 0) c.number = 0;
            return c;
        }
        // A how-much word plus a litre or consumption word asks for km per litre. This is tested
        // before the range and trend rules, which also use consumption words.
        if ((toks.contains("كام") || toks.contains("بتعمل") || toks.contains("حساب")) && (toks.contains("لتر") || toks.contains("اللتر") || toks.contains("الاستهلاك") || toks.contains("استهلاك"))) {
            c.type = CAR_KM_L; return c;
        }
        if (toks.contains("تكلفه") && kmWord) {
            c.type = CAR_COST_KM; return c;
        }
        // The !oil guard keeps a question about remaining oil out of the range query, although
        // CAR_OIL_LEFT above already catches oil together with فاضل or كام.
        if (kmWord && (toks.contains("باقي") || toks.contains("تمشيني") || toks.contains("هتمشي")) && !oil) {
            c.type = CAR_RANGE; return c;
        }
        if ((toks.contains("الاستهلاك") || toks.contains("استهلاك")) && (toks.contains("زاد") || toks.contains("قل") || toks.contains("ولا") || toks.contains("احسن") || toks.contains("أحسن"))) {
            c.type = CAR_TREND; return c;
        }
        // The months breakdown is tested before the general spending rule because both accept the
        // same spending words.
        if ((toks.contains("مصاريف") || toks.contains("صرفت")) && (toks.contains("شهور") || toks.contains("الشهور"))) {
            c.type = CAR_MONTHS; return c;
        }
        if ((toks.contains("مصاريف") || toks.contains("صرفت")) && (toks.contains("العربيه") || toks.contains("عربيتي") || toks.contains("الشهر") || toks.contains("السنه") || toks.contains("السنة"))) {
            c.type = CAR_SPEND;
            return c;
        }
        // A service needs صيانه plus a record verb. The part branch above left every صيانه
        // utterance to reach this rule.
        if (toks.contains("صيانه") && (toks.contains("سجل") || toks.contains("سجلت") || toks.contains("غيرت") || toks.contains("عملت") || toks.contains("صرفت"))) {
            c.type = CAR_SERVICE;
            int[] mo = moneyAndOdo(toks);
            // Takes the detected price. If only an odometer value was found, the price is 0. If no
            // number was found at all, number(toks) can leave it at -1.
            c.number = mo[0] > 0 ? mo[0] : (mo[1] > 0 ? 0 : number(toks));
            // description: words after "صيانه", else the utterance minus its leading verbs
            String rest = afterWord(raw, new String[] { "صيانه" });
            if (rest.isEmpty()) {
                // No words follow صيانه, so the leading verb and filler words are dropped from the
                // raw text instead.
                String[] ow = raw.trim().split("\\s+");
                int k;
                for (k = 0; k < ow.length; k++) {
                    String nt = Arabic.norm(ow[k]);
                    if (nt.equals("سجل") || nt.equals("اني") || nt.equals("غيرت")
                            || nt.equals("عملت") || nt.equals("يا") || nt.equals("اغنيه")) continue;
                    break;
                }
                StringBuilder sb2 = new StringBuilder();
                for (; k < ow.length; k++) { if (sb2.length() > 0) sb2.append(' '); sb2.append(ow[k]); }
                rest = sb2.toString().trim();
            }
            // Removes price and odometer tokens so the description keeps only the words naming the
            // service.
            c.text = stripMoney(rest);
            return c;
        }
        // ===== Messages, emergency, ETA, do-not-disturb =====
        if ((toks.contains("رساله") || toks.contains("رسالة") || toks.contains("رسايل"))
                && (toks.contains("اقرا") || toks.contains("اقرالي")
                        || toks.contains("اخر") || toks.contains("باخر")
                        || toks.contains("جت") || toks.contains("جات") || toks.contains("وصلت"))) {
            c.type = READ_LAST; return c; }
        // A bind sentence that names the emergency alias is left to the bind rule below.
        if ((toks.contains("طواري") || toks.contains("الطواري") || toks.contains("طوارئ")
                || toks.contains("انقذني") || toks.contains("انقذوني"))
                && !toks.contains("اربط") && !toks.contains("ربط")) {
            c.type = EMERGENCY; return c; }
        // A broad rule: باقي or فاضل anywhere gives ETA. It is reached only after every car rule
        // that uses those words has declined.
        if (toks.contains("باقي") || toks.contains("فاضل") || (toks.contains("هنوصل") && toks.contains("امتي"))
                || toks.contains("نوصل") || (toks.contains("وقت") && toks.contains("الوصول"))) {
            c.type = ETA; return c; }
        // Turning off is tested first, so an utterance with both an off-word and an on-word
        // becomes DND_OFF.
        if ((toks.contains("الازعاج") || toks.contains("ازعاج")) && (toks.contains("الغي") || toks.contains("وقف") || toks.contains("اطفي") || toks.contains("افتح") || toks.contains("اقفل") || toks.contains("بطل"))) {
            c.type = DND_OFF; return c; }
        if ((toks.contains("الازعاج") || toks.contains("ازعاج")) && (toks.contains("شغل") || toks.contains("فعل") || toks.contains("اعمل") || toks.contains("دخل"))) {
            c.type = DND_ON; return c; }
        // ===== Refuel =====
        if (toks.contains("بنزين") || toks.contains("البنزين") || toks.contains("فولت")
                || toks.contains("تموين") || toks.contains("مونت") || toks.contains("مونته")
                || toks.contains("حطيت") || toks.contains("حطيط")) {
            java.util.List<Integer> nums = numbers(toks);
            // Used only when the utterance has no numbers.
            boolean abs = toks.contains("كام") || toks.contains("مصاريف") || toks.contains("حساب") || toks.contains("قولي") || toks.contains("ادفعنا") || toks.contains("صرفت");
            if (!nums.isEmpty()) {
                c.type = FUEL;
                boolean isFullTank = toks.contains("فولت") || toks.contains("فول") || toks.contains("مليت")
                        || toks.contains("لاخره") || toks.contains("لآخره") || toks.contains("لحد")
                        || toks.contains("كامل") || toks.contains("كامل_لحد");
                boolean fullLater = toks.contains("جزيي") || toks.contains("جزئي")
                        || toks.contains("جزئى") || toks.contains("شويه");
                // tank is 0 whenever a partial word appears, even next to a full word. It is 1 for
                // a full word alone and -1 when neither appears.
                c.full = isFullTank && !fullLater; c.tank = fullLater ? 0 : (isFullTank ? 1 : -1);
                java.util.List<Integer> spare = new java.util.ArrayList<>();
                // station named after "من"
                c.station = stationOf(toks); c.fuelType = "";
                // Each numeric token is classified by its neighbours. Example: [حطيت, 30, لتر, 92,
                // ب500, علي, 60000] gives liters 30, fuelType "92", number 500 and km 60000.
                for (int i = 0; i < toks.size(); i++) {
                    int v = number(Arrays.asList(toks.get(i)));
                    if (v < 0) continue;
                    String prev = i > 0 ? toks.get(i - 1) : "";
                    String next = i + 1 < toks.size() ? toks.get(i + 1) : "";
                    boolean explicitLiters = next.equals("لتر") || next.equals("اللتر");
                    boolean price = toks.get(i).length() > 1 && toks.get(i).startsWith("ب")
                            && number(Arrays.asList(toks.get(i).substring(1))) >= 0;
                    boolean explicitPrice = prev.equals("ب") || next.equals("جنيه")
                            || next.equals("جنية") || next.equals("جنيهات") || price;
                    // A grade number (80/90/92/95/98) is taken as the fuel type only when no price
                    // or litre cue surrounds it. Only the first grade is kept, and later grades
                    // are dropped rather than added to spare.
                    if (isFuelTypeToken(toks.get(i)) && !explicitPrice && !explicitLiters) {
                        if (c.fuelType.isEmpty()) c.fuelType = String.valueOf(v);
                        continue;
                    }
                    boolean km = prev.equals("علي") || prev.equals("على") || prev.equals("عداد")
                            || prev.equals("العداد") || prev.equals("قراءه") || prev.equals("قراءة");
                    // The first value wins each slot. A second value of the same kind goes to
                    // spare.
                    if (explicitLiters && c.liters <= 0) c.liters = v;
                    else if (explicitPrice && c.number < 0) c.number = v;
                    else if (km && c.km <= 0) c.km = v;
                    else spare.add(v);
                }
                // Unlabelled numbers fill the remaining slots in order: liters (only if a litre
                // word appears anywhere), then price, then km. Example: a fill utterance with 300
                // and no cue gives price 300.
                for (int v : spare) {
                    if (c.liters <= 0 && (toks.contains("لتر") || toks.contains("اللتر"))) c.liters = v;
                    else if (c.number < 0) c.number = v;
                    else if (c.km <= 0) c.km = v;
                }
                // A fill with no price becomes 0. liters and km stay at 0 when absent.
                if (c.number < 0) c.number = 0;
                return c;
            }
            // A refuel word without numbers that is not a total question falls through to the call
            // and playback rules.
            if (abs) { c.type = FUEL_TOTAL; return c; }
        }
        // ===== Calls =====
        if ((toks.contains("المكالمه") || toks.contains("مكالمه") || toks.contains("الخط"))
                && (toks.contains("اقفل") || toks.contains("انهي") || toks.contains("اقطع") || toks.contains("سكر"))) {
            c.type = END_CALL; return c;
        }
        // Scans for any form of the last-word. The call needs a second word, so a last-word alone
        // does not trigger it.
        boolean lastWord = false;
        for (String t : toks) if (t.equals("اخر") || t.equals("باخر") || t.equals("الاخر") || t.equals("لاخر") || t.equals("اخيره") || t.equals("الاخيره")) { lastWord = true; break; }
        if (lastWord && (toks.contains("رقم") || toks.contains("واحد") || toks.contains("مكالمه"))) { c.type = LAST_NUMBER; return c; }
        // Volume: an explicit level, or up / down.
        if (toks.contains("الصوت") || toks.contains("صوت")) {
            int v = number(toks);
            if (v >= 0 && v <= 100) { c.type = VOLUME; c.number = v; return c; }
            if (toks.contains("علي") || toks.contains("اعلي") || toks.contains("عاليه") || toks.contains("عالي") || toks.contains("كبر") || toks.contains("زود")) { c.type = VOLUME; c.number = -1; return c; }
            if (toks.contains("وطي") || toks.contains("اوطي") || toks.contains("واطي") || toks.contains("قلل") || toks.contains("صغر") || toks.contains("اهدي") || toks.contains("هدي")) { c.type = VOLUME; c.number = -2; return c; }
        }
        // ===== Playback =====
        if ((toks.contains("الاغنيه") || toks.contains("اغنيه") || toks.contains("الاغنيه") || toks.contains("الشغله") || toks.contains("الشغلة") || toks.contains("التراك")) && toks.contains("ارجع")) { c.type = PREV_TRACK; return c; }
        if (isBackPhrase(toks)) { c.type = BACK; return c; }
        // تاني and its forms count as "next" only together with a song verb, so the word alone
        // does not skip a track.
        if ((toks.contains("التالي") || toks.contains("بعدها") || toks.contains("بعده")
                || toks.contains("غيرها") || toks.contains("غيريها")
                || ((toks.contains("تانيه") || toks.contains("تانية") || toks.contains("تاني")) && containsAny(toks, SONG_VERBS)))) {
            c.type = NEXT_TRACK; return c; }
        if (toks.contains("قبلها") || toks.contains("قبله") || toks.contains("السابق") || toks.contains("اللي_قبلها")) { c.type = PREV_TRACK; return c; }
        // Pause needs a music word, or a short command of at most two words.
        boolean musicSubject = toks.contains("الموسيقي") || toks.contains("موسيقي")
                || toks.contains("الاغاني") || toks.contains("الاغنيه") || toks.contains("اغنيه")
                || toks.contains("الشغال");
        // A bare stop word is accepted only in utterances of at most two tokens. This keeps a stop
        // word in a longer sentence from pausing playback.
        boolean pauseWord = toks.contains("وقف") || toks.contains("اوقف") || toks.contains("سكت") || toks.contains("اقفل");
        if (pauseWord && (musicSubject || toks.size() <= 2)) { c.type = PAUSE; return c; }
        if (musicSubject && (toks.contains("كمل") || toks.contains("رجع") || toks.contains("شغل") || toks.contains("شغلي"))) { c.type = RESUME; return c; }
        // Bind: "اربط <alias> ب<name>".
        int bi = toks.indexOf("اربط");
        if (bi < 0) bi = toks.indexOf("ربط");
        if (bi >= 0 && bi + 2 < toks.size()) {     // need a phrase + a name
            int s = bi + 1, tgtAt = -1;
            for (int q = s; q < toks.size(); q++) {
                String tk = toks.get(q);
                if (tk.startsWith("ب") && tk.length() > 1) { tgtAt = q; break; }
            }
            if (tgtAt > s) {
                c.type = BIND;
                c.alias = joinTokens(raw, s, tgtAt);
                c.text = joinTokens(raw, tgtAt, toks.size());
                // The ب of the name is dropped only when more than one letter follows it.
                if (c.text.startsWith("ب") && c.text.length() > 2) c.text = c.text.substring(1);
                return c;
            }
        }
        // Save or delete a place.
        boolean place = false;
        for (String t : toks) if (t.equals("مكان") || t.equals("المكان") || t.equals("مكاني") || t.equals("المكاني")) { place = true; break; }
        // Saving needs a save verb plus a place word. With no name marker, the place gets the
        // default name مكاني.
        if (containsAny(toks, SAVE_VERBS) && place) {
            c.type = SAVE_PLACE;
            String nm = afterWord(raw, new String[] { "اسمه", "اسمها", "باسم", "اسم" });
            c.text = nm.isEmpty() ? "مكاني" : nm;
            return c;
        }
        boolean placeWord = false;
        for (String t : toks) if (t.equals("مكان") || t.equals("المكان")) { placeWord = true; break; }
        // The place name is the raw text after the first marker word. It can be empty when the
        // marker is the last word.
        if (placeWord && (toks.contains("امسح") || toks.contains("شيل") || toks.contains("احذف"))) {
            c.type = DELETE_PLACE;
            c.text = afterWord(raw, new String[] { "مكان", "المكان", "باسم", "اسم" }).trim();
            return c;
        }
        boolean ask = toks.contains("ايه") || toks.contains("اي") || toks.contains("قولي")
                || toks.contains("قوللى") || toks.contains("مين");
        boolean likeWord = containsAny(toks, LIKED_VERBS) || toks.contains("بسمع") || toks.contains("بسمعهم");
        // A favourite-list word, or a question combined with a liking word, means the top list.
        // This is tested before LIKED because the liking words overlap.
        if (containsAny(toks, TOP_VERBS) || (ask && likeWord)) { c.type = TOP; return c; }
        if (containsAny(toks, LIKED_VERBS)) { c.type = LIKED; return c; }
        // Call verbs with no send word give CALL. The contact is the text after the leading verbs
        // and filler.
        if (containsAny(toks, CALL_VERBS) && !containsAny(toks, SEND_VERBS)) {
            c.type = CALL; c.text = afterVerb(raw, toks, CALL_VERBS, true); return c;
        }
        if (containsAny(toks, SEND_VERBS)) {
            // The recipient starts at the token after a standalone ل, or at a ل-prefixed token. If
            // none is found, or nothing follows it, the utterance falls through to the navigation
            // and song rules.
            int lam = findLam(toks);
            if (lam >= 0) {
                String contact = fromToken(raw, toks, lam);
                if (!contact.isEmpty()) { c.type = MESSAGE; c.text = contact; return c; }
            }
        }
        if (containsAny(toks, NAV_VERBS)) {
            c.type = NAV; c.text = afterVerb(raw, toks, NAV_VERBS, true); return c;
        }
        // Artist: "اغاني <artist>".
        if (hasWord(toks, ARTIST_WORDS)) {
            String a = afterWord(raw, ARTIST_WORDS);
            if (!a.isEmpty()) { c.type = ARTIST; c.text = a; return c; }
        }
        // Default: song search; with no query left, search the whole utterance.
        c.type = SONG; c.text = afterVerb(raw, toks, SONG_VERBS, false);
        if (c.text.isEmpty()) c.text = raw;
        return c;
    }

    /** True when every token is a generic word (e.g. "حاجه", "شغل"), i.e. no real query. */
    static boolean vague(String raw) {
        // An empty utterance counts as vague. A single token outside the fixed generic list makes
        // the utterance specific.
        List<String> toks = Arabic.tokens(raw);
        if (toks.isEmpty()) return true;
        for (String t : toks) {
            if (!(t.equals("حاجه") || t.equals("حاجة") || t.equals("اي") || t.equals("ايه")
                    || t.equals("شيء") || t.equals("شئ")
                    || t.equals("مزيكا") || t.equals("اغاني") || t.equals("اغنيه")
                    || t.equals("كمان") || t.equals("حلو") || t.equals("حلوه")
                    || t.equals("جديد") || t.equals("جديده") || t.equals("شويه")
                    || t.equals("لي") || t.equals("انا") || t.equals("عايز") || t.equals("عاوز")
                    || t.equals("شغل") || t.equals("شغلي") || t.equals("شغللي")
                    || t.equals("هات") || t.equals("هاتلي") || t.equals("سمعني")
                    || t.equals("اعزف") || t.equals("دور")
                    || t.equals("حاجات") || t.equals("موسيقي"))) return false;
        }
        return true;
    }

    static String stripWake(String raw) {
        // Looks only at the first three tokens. Vocative tokens advance skip, and an app or music
        // word right after them is also skipped; the first other token stops the scan.
        List<String> toks = Arabic.tokens(raw);
        if (toks.isEmpty()) return "";
        int skip = 0;
        for (int i = 0; i < toks.size() && i < 3; i++) {
            String t = toks.get(i);
            if (t.equals("يا") || t.equals("اي") || t.equals("إي") || t.equals("يالا")) { skip = i + 1; continue; }
            if (t.startsWith("اغني") || t.startsWith("اغنيه") || t.startsWith("مزيك") || Arabic.anghamiWord(t))
                skip = i + 1;
            break;
        }
        // Drop the same number of words from the raw text, keeping the user's wording.
        String[] ow = raw.trim().split("\\s+");
        // When nothing would remain after the skip, the whole text is kept, so a wake phrase
        // spoken alone is not reduced to an empty string.
        if (skip == 0 || ow.length <= skip) return raw.trim();
        StringBuilder sb = new StringBuilder();
        for (int k = skip; k < ow.length; k++) { if (sb.length() > 0) sb.append(' '); sb.append(ow[k]); }
        return sb.toString().trim();
    }

    /** True for a bare "open the app" request: an open verb plus an app-name word, nothing else. */
    public static boolean appOpenPhrase(String raw) {
        // Every token must be an open verb, an app word or one of four filler words. Both an open
        // verb and an app word must appear.
        List<String> toks = Arabic.tokens(raw);
        if (toks.isEmpty()) return false;
        boolean verb = false, appWord = false;
        for (String t : toks) {
            if (t.equals("شغل") || t.equals("افتح") || t.equals("فتح") || t.equals("شغلي")) verb = true;
            else if (Arabic.anghamiWord(t)) appWord = true;
            else if (t.equals("يا") || t.equals("لي") || t.equals("من") || t.equals("فضلك")) continue;
            else return false;   // any other content → not a pure app-open phrase
        }
        return verb && appWord;
    }

    static String stationOf(List<String> toks) {
        // Returns the first non-numeric token after من. If that token is a generic word such as
        // محطه, the next token is returned instead when it is non-numeric; otherwise the scan
        // resumes past it. Example: [من, محطه, X] gives X.
        for (int i = 0; i + 1 < toks.size(); i++) {
            if (!toks.get(i).equals("من") || number(Arrays.asList(toks.get(i + 1))) >= 0) continue;
            String s = toks.get(i + 1);
            if (s.equals("فضلك") || s.equals("محطه") || s.equals("المحطه") || s.equals("بنزين")
                    || s.equals("البنزين") || s.equals("البنزينه")) { i++; if (i + 1 < toks.size() && number(Arrays.asList(toks.get(i + 1))) < 0) return toks.get(i + 1); continue; }
            return s;
        }
        return "";
    }

    private static boolean isFuelTypeToken(String t) {
        // Because number keeps only the digits of a token, "ب92" also counts here. The refuel loop
        // excludes such tokens through explicitPrice.
        int v = number(Arrays.asList(t));
        return v == 80 || v == 90 || v == 92 || v == 95 || v == 98;
    }

    static String stripMoney(String s) {
        // Drops standalone ب, currency words, digit-only words, علي and ب-prefixed digit words,
        // comparing their normalised form. All other words are kept in their raw spelling.
        if (s == null) return "";
        String[] ow = s.trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < ow.length; k++) {
            String nt = Arabic.norm(ow[k]);
            if (nt.equals("ب") || nt.equals("جنيه") || nt.equals("جنية") || nt.matches("\\d+")
                    || nt.equals("علي") || nt.equals("على") || nt.equals("عالى")
                    || (nt.length() > 1 && nt.startsWith("ب") && nt.substring(1).matches("\\d+"))) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(ow[k]);
        }
        return sb.toString().trim();
    }

    public static int number(List<String> toks) {
        // First token holding digits (Western, Arabic-Indic or Persian) or a number word;
        // other characters inside a token are ignored.
        for (String t : toks) {
            // All digits in one token are joined, so "ب500" gives 500. A digit string too large
            // for an int makes parseInt throw; the exception is caught and the token is tried as a
            // number word. A negative result means no number was found, and 0 is a valid value.
            StringBuilder ds = new StringBuilder();
            for (int ci = 0; ci < t.length(); ci++) {
                char ch = t.charAt(ci);
                if (ch >= '0' && ch <= '9') ds.append(ch);
                else if (ch >= 0x0660 && ch <= 0x0669) ds.append((char) ('0' + (ch - 0x0660)));
                else if (ch >= 0x06F0 && ch <= 0x06F9) ds.append((char) ('0' + (ch - 0x06F0)));
            }
            if (ds.length() > 0) {
                try { return Integer.parseInt(ds.toString()); } catch (Exception ignored) { }
            }
            // Only whole tokens in WORDS match. Compound spoken numbers are not summed, so each
            // word returns its own value.
            Integer w = WORDS.get(t);
            if (w != null) return w;
        }
        return -1;
    }

    public static List<Integer> numbers(List<String> toks) {
        // Keeps token order and duplicates. Each token is parsed on its own, so its index in the
        // list matches its order in the utterance.
        List<Integer> out = new ArrayList<>();
        for (String t : toks) { int v = number(Arrays.asList(t)); if (v >= 0) out.add(v); }
        return out;
    }

    public static List<String> segments(String raw) {
        // A new segment starts at a standalone و, which is dropped, or at و attached to a word
        // from ALL_VERBS, where the و is removed. Example: "شغل X وكلم Y" gives ["شغل X", "كلم
        // Y"]. Any other word starting with و stays in the current segment.
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        String[] words = raw.trim().split("\\s+");
        StringBuilder cur = new StringBuilder();
        for (String w : words) {
            String n = Arabic.norm(w);
            boolean lead = false; String rest = w;
            if (n.equals("و")) { lead = true; rest = ""; }
            else if (n.length() > 2 && n.startsWith("و") && ALL_VERBS.contains(n.substring(1))) {
                lead = true; rest = w.substring(1);
            }
            if (lead) {
                if (cur.length() > 0) out.add(cur.toString().trim());
                cur = new StringBuilder(rest);
            } else {
                if (cur.length() > 0) cur.append(' ');
                cur.append(w);   // keep the conjunction on non-action words
            }
        }
        if (cur.length() > 0) out.add(cur.toString().trim());
        return out;
    }

    // ===== internals =====

    /** Raw words [a, b) joined. */
    private static String joinTokens(String raw, int a, int b) {
        // a and b are token indices used directly as raw-word indices, so b past the end is
        // clamped.
        String[] ow = raw.trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (int i = a; i < b && i < ow.length; i++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(ow[i]);
        }
        return sb.toString().trim();
    }

    /** Raw text after the leading verbs, original casing kept. */
    private static String afterVerb(String raw, List<String> toks, Set<String> verbs, boolean skipFiller) {
        return afterVerb(raw, toks, verbs, skipFiller, false);
    }
    private static String afterVerb(String raw, List<String> toks, Set<String> verbs, boolean skipFiller, boolean naturalSpeech) {
        // Only leading words are skipped; a verb later in the sentence stays in the result. If
        // every word is skipped, the result is an empty string.
        String[] ow = raw.trim().split("\\s+");
        // Skip leading verbs (and filler when asked); a leading "ب" is also tried while matching.
        int start = 0;
        while (start < ow.length) {
            String n = Arabic.norm(ow[start]);
            // The ب-stripped form is matched too, so a verb with an attached ب is also skipped.
            String bare = n.startsWith("ب") && n.length() > 2 ? n.substring(1) : n;
            boolean skip = n.isEmpty() || inSet(n, ALL_VERBS) || inSet(bare, ALL_VERBS)
                    || (skipFiller && (FILLER.contains(n) || FILLER.contains(bare)));
            if (!skip) break;
            start++;
        }
        if (start >= ow.length) return "";
        // Removes an attached ب from the first kept word when its normalised form is longer than
        // three characters. This applies only when naturalSpeech is true.
        if (naturalSpeech && start < ow.length) {
            String head = Arabic.norm(ow[start]);
            if (head.length() > 3 && head.startsWith("ب")) ow[start] = ow[start].replaceFirst("^ب", "");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < ow.length; i++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(ow[i]);
        }
        return sb.toString().trim();
    }

    /** Index of the recipient: the token after a standalone "ل", or a token with "ل" attached. */
    private static int findLam(List<String> toks) {
        // The standalone ل case returns the following index. The attached case needs more than
        // three characters and a word outside FILLER, so short function words are not taken as
        // names.
        for (int i = 0; i < toks.size(); i++) {
            String t = toks.get(i);
            if (t.equals("ل") && i + 1 < toks.size()) return i + 1;
            if (t.startsWith("ل") && t.length() > 3 && !FILLER.contains(t)) return i;
        }
        return -1;
    }

    /** Raw text from the given token index, with a leading "ل" stripped from the first word. */
    private static String fromToken(String raw, List<String> toks, int index) {
        String[] ow = raw.trim().split("\\s+");
        // min() keeps a token index beyond the raw word count from causing an index error; the
        // result is then empty.
        int wi = Math.min(index, ow.length);
        StringBuilder sb = new StringBuilder();
        for (int i = wi; i < ow.length; i++) {
            String w = ow[i];
            if (sb.length() == 0) {
                String n = Arabic.norm(w);
                if (n.startsWith("ل") && n.length() > 3) w = w.replaceFirst("^ل", "");
            }
            if (sb.length() > 0) sb.append(' ');
            sb.append(w);
        }
        return sb.toString().trim();
    }

    static String carName(String raw) {
        // Strips leading car, name and preposition words until the first other word, which starts
        // the name. Example: "العربيه باسم X" gives X.
        if (raw == null) return "";
        String[] ow = raw.trim().split("\\s+");
        int i = 0;
        while (i < ow.length) {
            String n = Arabic.norm(ow[i]);
            if (n.equals("عربيه") || n.equals("العربيه") || n.equals("سياره") || n.equals("السياره")
                    || n.equals("باسم") || n.equals("اسمها") || n.equals("اسم")
                    || n.equals("عربيتي") || n.equals("لي") || n.equals("علي") || n.equals("على")) { i++; continue; }
            break;
        }
        StringBuilder sb = new StringBuilder();
        for (int k = i; k < ow.length; k++) { if (sb.length() > 0) sb.append(' '); sb.append(ow[k]); }
        return sb.toString().trim();
    }

    /** Raw text after the first word matching one of the markers, or "" if none. */
    private static String afterWord(String raw, String[] markers) {
        // Markers are normalised the same way as the words, so spelling variants of a marker still
        // match. Only the first matching word counts.
        String[] ow = raw.trim().split("\\s+");
        for (int i = 0; i < ow.length; i++) {
            String n = Arabic.norm(ow[i]);
            for (String m : markers) {
                if (n.equals(Arabic.norm(m))) {
                    StringBuilder sb = new StringBuilder();
                    for (int k = i + 1; k < ow.length; k++) { if (sb.length() > 0) sb.append(' '); sb.append(ow[k]); }
                    return sb.toString().trim();
                }
            }
        }
        return "";
    }

    /** First whitespace token of the original text. */
    public static String firstWord(String raw) {
        // Splits at the first single space only, so the text is trimmed first to avoid an empty
        // first word.
        if (raw == null) return "";
        String t = raw.trim();
        int i = t.indexOf(' ');
        return i >= 0 ? t.substring(0, i) : t;
    }

    /** Original whitespace tokens (verbatim casing). */
    public static List<String> words(String raw) {
        // Empty pieces are removed, which leaves an empty list for blank input.
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        for (String w : raw.trim().split("\\s+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    /**
     * Exact-token table consulted by number after its digit check. It is filled once at class
     * initialisation and never changed afterwards.
     */
    private static final Map<String, Integer> WORDS = new HashMap<>();
    static {
        WORDS.put("عشره", 10); WORDS.put("عشرين", 20); WORDS.put("ثلاثين", 30); WORDS.put("تلاتين", 30);
        WORDS.put("اربعين", 40); WORDS.put("خمسين", 50); WORDS.put("ستين", 60); WORDS.put("سبعين", 70);
        WORDS.put("تمانين", 80); WORDS.put("تسعين", 90); WORDS.put("ميه", 100); WORDS.put("ميتين", 200);
        WORDS.put("تلتميه", 300); WORDS.put("ربعميه", 400); WORDS.put("خمسميه", 500); WORDS.put("ستميه", 600);
        WORDS.put("سبعميه", 700); WORDS.put("تمنميه", 800); WORDS.put("تسعميه", 900); WORDS.put("الف", 1000);
    }

    // ===== car parts =====

    /** True when a token is a car-part word, with or without a leading "ال". */
    private static boolean hasPartWord(List<String> toks) {
        // The ال form is accepted only for tokens longer than three characters, which matches the
        // folding in partName.
        for (String t : toks) for (String w : PART_WORDS)
            if (t.equals(w) || (t.length() > 3 && t.startsWith("ال") && t.substring(2).equals(w))) return true;
        return false;
    }

    /** Part name plus one qualifying word (e.g. "فلتر زيت"); "" if absent or generic.
     * Folds the leading ال so "الفلاتر" maps to "فلاتر". */
    static String partName(List<String> toks) {
        // Example: [غيرت, فلتر, زيت, ب300] gives "فلتر زيت". [فلتر, كل, 10000] gives "فلتر"
        // because كل is a connector. The first part word wins.
        for (int i = 0; i < toks.size(); i++) {
            String t = toks.get(i);
            if (t.length() > 3 && t.startsWith("ال")) t = t.substring(2);
            for (String w : PART_WORDS) if (t.equals(w)) {
                if (t.equals("قطع") || t.equals("قطعه")) return "";
                StringBuilder nm = new StringBuilder(t);
                // append the next word unless it is a number or a connector
                if (i + 1 < toks.size()) {
                    // The next word is appended only when it is not numeric, not in this connector
                    // list and longer than one character.
                    boolean num = number(Arrays.asList(toks.get(i + 1))) >= 0;
                    boolean conn = toks.get(i + 1).equals("كل") || toks.get(i + 1).equals("ب") || toks.get(i + 1).equals("علي") || toks.get(i + 1).equals("على") || toks.get(i + 1).equals("من") || toks.get(i + 1).equals("في") || toks.get(i + 1).equals("بعد") || toks.get(i + 1).equals("جنيه")
                            || toks.get(i + 1).equals("عشان") || toks.get(i + 1).equals("و") || toks.get(i + 1).equals("كام") || toks.get(i + 1).equals("امتي") || toks.get(i + 1).equals("شهر") || toks.get(i + 1).equals("شهور") || toks.get(i + 1).equals("فاضل") || toks.get(i + 1).equals("باقي") || toks.get(i + 1).equals("متبقي")
                            || toks.get(i + 1).equals("عليها") || toks.get(i + 1).equals("عليه") || toks.get(i + 1).equals("قرب") || toks.get(i + 1).equals("موعد") || toks.get(i + 1).equals("مواعيد")
                            || toks.get(i + 1).equals("اتغير") || toks.get(i + 1).equals("غيرت") || toks.get(i + 1).equals("لسه") || toks.get(i + 1).equals("العربيه") || toks.get(i + 1).equals("عربيتي") || toks.get(i + 1).equals("السياره") || toks.get(i + 1).equals("البنزين") || toks.get(i + 1).equals("الموتور") || toks.get(i + 1).equals("الفتيس");
                    if (!num && !conn && toks.get(i + 1).length() > 1) { nm.append(' ').append(toks.get(i + 1)); }
                }
                return nm.toString();
            }
        }
        return "";
    }

    /** {price, odometer} from a part/service utterance; -1 where absent. */
    static int[] moneyAndOdo(List<String> toks) {
        // Uses the same rules as the oil branch. علي with two numbers gives price then odometer, a
        // price cue gives a lone price, and otherwise the first number is the odometer. Example:
        // [ب400, 30000] gives {400, -1}.
        java.util.List<Integer> nums = numbers(toks);

        boolean g = toks.contains("جنيه");
        boolean on = toks.contains("علي") || toks.contains("على");
        if (!g) { for (int i = 0; i + 1 < toks.size(); i++) if (toks.get(i).equals("ب") && number(Arrays.asList(toks.get(i + 1))) >= 0) { g = true; break; } }
        if (!g) { for (String tk : toks) if (tk.length() > 1 && tk.startsWith("ب") && number(Arrays.asList(tk.substring(1))) >= 0) { g = true; break; } }
        if (on && nums.size() >= 2) return new int[] { nums.get(0), nums.get(1) };
        if (g && !nums.isEmpty()) return new int[] { nums.get(0), -1 };
        return new int[] { -1, nums.isEmpty() ? -1 : nums.get(0) };
    }
}
