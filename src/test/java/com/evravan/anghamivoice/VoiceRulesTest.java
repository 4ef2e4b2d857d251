/*
 * The branches and error paths under the voice jobs, run as in VoiceTest: the service's start
 * checks, music, calls and messages, phone controls, places and the car log. Commands are often
 * joined in one sentence by a standalone "و"; WakeService runs each part 2200 ms after the last,
 * so next() steps to the next part and the test checks what that part gave the driver.
 */
package com.evravan.anghamivoice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSmsManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts the wake service through Rig.listen, speaks with Rig.command, and checks what
 * the driver hears through the static WakeService.lastAction and which activities were started, so
 * the order of says, next and opens calls must follow the order of the command parts.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRulesTest extends Rig {

    /**
     * One day in milliseconds (86,400,000), used to date odometer readings and parts so that rates
     * and due dates can be worked out.
     */
    private static final long DAY = 24 * 60 * 60_000L;

    /**
     * Compares the whole string, so an expected reply built from several resources must match
     * their separators exactly.
     */
    private void says(String message) { Rig.await(() -> WakeService.lastAction.equals(message)); }

    /** The next part of a joined sentence runs. */
    private void next() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200)); }

    /** Waits until an activity is started with this data or action. */
    private void opens(String what) {
        // Each call to getNextStartedActivity takes an intent off the started-activity queue, so
        // intents before the match are used up and a later opens call cannot see them.
        Rig.await(() -> {
            // An intent matches on either its data string (a URI) or its action (a settings
            // screen); an empty queue returns false so await tries again.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (what.equals(i.getDataString()) || what.equals(i.getAction())) return true;
            return false;
        });
    }

    /** The question is asked and answered, the result is said, and its speech ends. */
    private void confirm(String question, String answer, String result) {
        // The steps must run in this order: the question must be out before the answer is given,
        // or the answer reaches no pending question.
        says(question);
        Rig.answer(answer);
        says(result);
        // Idling here lets the spoken result finish before the test's next command.
        Rig.idleFor(7);
    }

    /** The phone knows where it is. */
    private void locate() {
        // These coordinates come back in the expected navigation URI and in the emergency SMS
        // through Actions.mapsCoords.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.0266);
        here.setLongitude(31.2107);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /**
     * With the model file moved away, the start reports wake_no_model, stops itself and leaves the
     * start counter at 0; after the file is restored the four good starts count 1 to 4 and only
     * the third one says wake_nag.
     */
    @Test public void startWithoutModelStopsAndSilentStartsNagOnce() throws Exception {
        File model = new File(ModelStore.dir(app), "am/final.mdl"), away = new File(model + ".away");
        assertTrue(model.renameTo(away));
        service = Rig.listen();
        assertEquals(string(R.string.wake_no_model), WakeService.lastAction);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        SharedPreferences wake = app.getSharedPreferences("anghami_voice_wake", 0);
        assertEquals(0, wake.getInt("starts", 0));
        service.destroy();

        assertTrue(away.renameTo(model));
        // Clearing lastAction first means an empty value after the later starts proves that
        // nothing new was said.
        WakeService.lastAction = "";
        service = Rig.listen();
        service.startCommand(0, 2);
        // The 61 idle steps give any delayed message time to appear before the check.
        Rig.idleFor(61);
        assertEquals("", WakeService.lastAction);
        service.startCommand(0, 3);
        Rig.idleFor(61);
        assertEquals(string(R.string.wake_nag), WakeService.lastAction);
        WakeService.lastAction = "";
        service.startCommand(0, 4);
        Rig.idleFor(61);
        assertEquals("", WakeService.lastAction);
        assertEquals(4, wake.getInt("starts", 0));
    }

    @Test public void musicFromTasteLibraryArtistServerDownAndOffline() throws Exception {
        Library library = new Library(app);
        String[] artists = { "محمد منير", "شيرين", "حمزة نمرة", "إليسا" };
        // Song h0 is bumped four times, h1 three, h2 two and h3 once, so the pick notification is
        // expected to list h0 to h2 in that order and leave out h3.
        for (int i = 0; i < 4; i++)
            for (int n = i; n < 4; n++) library.bump(new Song("h" + i, "حاجة حلوة", artists[i], 0));
        library.bump(new Song("s1002", "نور العين", "عمرو دياب", 0));   // the worker has no vague songs
        Taste taste = new Taste(app);
        // Taste records the two songs in this order; the top reply lists بشرة خير before مشاعر,
        // and the liked command opens s4002.
        taste.opened(new Song("s3002", "مشاعر", "شيرين", 0));
        taste.opened(new Song("s4002", "بشرة خير", "حسين الجسمي", 0));   // مشاعر was skipped
        service = Rig.listen();

        // The five parts are split on the standalone و, and the last part names an artist with no
        // play verb.
        Rig.command("مين المفضلين و شغل اللي بحبها و شغل حاجة حلوة و شغل عمرو دياب و اغاني تامر حسني");
        says(string(R.string.cmd_top_prefix) + "بشرة خير لـحسين الجسمي، و مشاعر لـشيرين");
        next();
        opens("https://play.anghami.com/song/s4002");
        next();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification[] pick = new Notification[1];
        Rig.await(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications())
                if (string(R.string.pick).equals(String.valueOf(n.extras.getCharSequence(
                        Notification.EXTRA_TEXT)))) pick[0] = n;
            return pick[0] != null;
        });
        // The vague request does not open a song: it posts a notification with one action for each
        // listed song.
        assertEquals(3, pick[0].actions.length);
        for (int i = 0; i < 3; i++) {
            assertEquals("حاجة حلوة — " + artists[i], pick[0].actions[i].title.toString());
            assertEquals("https://play.anghami.com/song/h" + i,
                    shadowOf(pick[0].actions[i].actionIntent).getSavedIntent().getDataString());
        }
        next();
        says(string(R.string.cmd_open_artist, "عمرو دياب"));
        opens("https://play.anghami.com/artist/a101");
        next();
        says(string(R.string.cmd_open_artist, "تامر حسني"));
        opens("https://play.anghami.com/artist/a102");

        // While searchDown is set the search fails and the driver hears cmd_server_down; it is
        // cleared so later searches work again.
        Rig.searchDown = true;
        Rig.command("شغل قمرين");
        says(string(R.string.cmd_server_down));
        Rig.searchDown = false;

        // With no active network, "نور العيون" still opens s1002 from the library (stored as "نور
        // العين"), while "قمرين", which is not in the library, gives cmd_no_net.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Rig.command("شغل نور العيون و شغل قمرين");
        opens("https://play.anghami.com/song/s1002");
        next();
        says(string(R.string.cmd_no_net));
    }

    @Test public void callsAndMessagesReachTheRightPerson() throws Exception {
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new VoiceTest.Book());
        PendingIntent chat = PendingIntent.getBroadcast(app, 7, new Intent("chat.REPLY"),
                PendingIntent.FLAG_MUTABLE);
        RemoteInput input = new RemoteInput.Builder("reply").setAllowFreeFormInput(true).build();
        // The remembered message from أحمد علي carries a reply action whose RemoteInput key is
        // "reply"; the read command and the reply below both use it.
        ReplyHub.remember("أحمد علي", "هتيجي امتى؟", new Notification.Action[] {
                new Notification.Action.Builder(null, "رد", chat).addRemoteInput(input).build() }, false);
        service = Rig.listen();

        // "سامح" is not in the book, the last message is read as "name: text", and the emergency
        // command fails because nothing is bound to الطوارئ yet.
        Rig.command("كلم سامح الجيران و اقرا اخر رسالة و انقذني");
        says(string(R.string.cmd_no_contact, "سامح"));
        next();
        says("أحمد علي: هتيجي امتى؟");
        next();
        says(string(R.string.cmd_emergency_unset));

        Rig.voice();
        Rig.command("ابعت رسالة لأحمد علي انا جاي");
        confirm(string(R.string.confirm_message, "أحمد علي", "انا جاي"), "ايوه",
                string(R.string.cmd_message_sent, "أحمد علي"));
        // The message is sent by firing the remembered reply PendingIntent, and its RemoteInput
        // result holds only the message text.
        Intent sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "chat.REPLY".equals(i.getAction())).findFirst().get();
        assertEquals("انا جاي", RemoteInput.getResultsFromIntent(sent).getCharSequence("reply").toString());

        // ماما has no remembered chat, so the reply is "ready" rather than "sent", and a wa.me
        // link opens with her number 01112223334 written as 201112223334 (leading 0 dropped, 20
        // added).
        Rig.command("ابعت رسالة لماما انا في الطريق");
        confirm(string(R.string.confirm_message, "ماما", "انا في الطريق"), "ايوه",
                string(R.string.cmd_message_ready, "ماما"));
        opens("https://wa.me/201112223334?text=" + Uri.encode("انا في الطريق"));

        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.SEND_SMS, android.Manifest.permission.ACCESS_FINE_LOCATION);
        locate();
        // Binding الطوارئ to ماما gives the emergency command a contact; with call, SMS and
        // location granted it dials her and texts the location.
        Rig.command("اربط الطوارئ بماما");
        says(string(R.string.cmd_bind_ok, "الطوارئ", "ماما"));
        Rig.command("انقذني");
        confirm(string(R.string.confirm_emergency, "ماما"), "ايوه", string(R.string.cmd_emergency_ok, "ماما"));
        opens("tel:01112223334");
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("01112223334", sms.getDestinationAddress());
        assertEquals(string(R.string.emergency_sms, Actions.mapsCoords(30.0266, 31.2107)), sms.getText());
    }

    // A new engine after a restart reports when each message ends, and the late timer of an
    // earlier message leaves the next one speaking.
    @Test public void eachSpokenMessageEndsOnItsOwn() throws Exception {
        // The first engine is used and then shut down so that the checks below run on a fresh
        // engine after a restart.
        Speak.init(app);
        Rig.voice();
        Speak.say("أهلا");
        Rig.idleFor(1);
        Speak.shutdown();
        Speak.init(app);
        Rig.voice();
        boolean[] done = { false };
        Speak.say("أهلا", () -> done[0] = true);
        Rig.idleFor(1);
        assertTrue(done[0]);
        // The first message has already finished; 3900 ms later a second one starts, and 150 ms
        // after that the first message's timer runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        Speak.say("مع السلامة");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); // the first one's 6 s pass
        // The private static speaking flag is read through reflection; it must still be true,
        // because the old timer must not end the new message.
        Field speaking = Speak.class.getDeclaredField("speaking");
        speaking.setAccessible(true);
        assertTrue(speaking.getBoolean(null));
    }

    /**
     * Without listener access, pause opens the notification listener settings; without policy
     * access, do-not-disturb opens the policy settings; ending a call with no call in progress
     * reports cmd_end_failed.
     */
    @Test public void phoneControlsNeedTheirAccess() throws Exception {
        service = Rig.listen();
        Rig.command("وقف الاغنيه و شغل عدم الازعاج و اقفل المكالمه");
        says(string(R.string.drive_need_notif));
        opens(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        next();
        says(string(R.string.cmd_dnd_need_permission));
        opens(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        next();
        says(string(R.string.cmd_end_failed));

        // Writing the flattened component name into enabled_notification_listeners gives the app
        // notification access for the second sentence.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotifyReader.class).flattenToString());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        // The first part finds no media session (cmd_no_media); the player is added before next(),
        // so the later parts see it.
        Rig.command("وقف الاغنيه و التالي و وقف الموسيقى و شغل عدم الازعاج");
        says(string(R.string.cmd_no_media));
        MediaController player = new MediaController(app, new MediaSession(app, "player").getSessionToken());
        // The player offers only ACTION_PAUSE, so "التالي" gives media_not_supported while the
        // pause part works.
        shadowOf(player).setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PAUSE)
                .setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(player);
        next();
        says(string(R.string.media_not_supported));
        next();
        says(string(R.string.cmd_paused));
        next();
        says(string(R.string.cmd_dnd_on));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
    }

    @Test public void placeSavedByVoiceIsNavigatedToAndDeleted() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        service = Rig.listen();
        Rig.command("احفظ المكان ده باسم الجامعة و احفظ المكان ده باسم الجامعة و وديني الجامعة"
                + " و امسح مكان الجامعة و امسح مكان الجامعة");
        // Location permission is granted but no fix exists yet, so the first save fails; locate()
        // runs before next(), so the repeated save succeeds.
        says(string(R.string.cmd_save_no_location));
        locate();
        next();
        says(string(R.string.cmd_place_saved, "الجامعة"));
        next();
        says(string(R.string.cmd_nav, "الجامعة"));
        opens("google.navigation:q=30.0266,31.2107");
        next();
        says(string(R.string.cmd_place_deleted, "الجامعة"));
        // After the first delete the place is gone from storage, so the second delete reports
        // cmd_place_missing.
        assertNull(new Places(app).find("الجامعة"));
        next();
        says(string(R.string.cmd_place_missing, "الجامعة"));
    }

    @Test public void arrivalTimeFromMapsAndATaughtPhrase() throws Exception {
        new Places(app).savePlace("البيت", 30.05, 31.24, "");
        // The built NotifyReader is handed the maps notification directly; the ETA reply joins its
        // title and text with " — ".
        NotifyReader reader = Robolectric.buildService(NotifyReader.class).create().get();
        StatusBarNotification maps = new StatusBarNotification(NotifyReader.MAPS, NotifyReader.MAPS,
                1, null, 0, 0, 0, new Notification.Builder(app, "nav").setContentTitle("12 دقيقة")
                .setContentText("8 كم").build(), android.os.Process.myUserHandle(), 0);
        reader.onNotificationPosted(maps);
        service = Rig.listen();

        Rig.command("هنوصل امتى و احفظ امر روحني يعني وديني البيت و هنوصل امتى");
        says("12 دقيقة — 8 كم");
        // Removing the maps notification before the third part makes the second ETA question give
        // cmd_eta_none.
        reader.onNotificationRemoved(maps);
        next();
        says(string(R.string.cmd_custom_saved, "روحني", "وديني البيت"));
        next();
        says(string(R.string.cmd_eta_none));

        // The taught phrase runs its saved command "وديني البيت", which navigates to the
        // coordinates saved for البيت.
        Rig.command("روحني");
        says(string(R.string.cmd_nav, "البيت"));
        opens("google.navigation:q=30.05,31.24");
    }

    /** Full fills: three stretches at 12 km/l for 10 a litre, then three at 9 km/l for 12. */
    @Test public void carQuestionsAreAnsweredFromTheLog() throws Exception {
        // All records are stamped a minute or so before now, so they fall in the current month and
        // year for the spending totals.
        long now = System.currentTimeMillis(), t = now - 60_000;
        // Stretches are 480/40, 360/30 and 300/25 km per litre (12 each, at 10 a litre), then
        // 270/30, 225/25 and 270/30 (9 each, at 12 a litre).
        int[][] fills = { { 40000, 30, 300 }, { 40480, 40, 400 }, { 40840, 30, 300 },
                { 41140, 25, 250 }, { 41410, 30, 360 }, { 41635, 25, 300 }, { 41905, 30, 360 } };
        StringBuilder fuel = new StringBuilder();
        for (int i = 0; i < fills.length; i++)
            fuel.append(i > 0 ? "," : "").append(String.format(Locale.US,
                    "{\"at\":%d,\"odo\":%d,\"liters\":%d,\"ppl\":0,\"total\":%d}",
                    t + i * 1000, fills[i][0], fills[i][1], fills[i][2]));
        assertTrue(new Car(app).restore("{\"fuel\":[" + fuel + "],"
                + "\"oil\":[{\"at\":" + t + ",\"odo\":39000,\"oil\":350,\"filter\":0,\"labor\":0,\"liters\":4,\"interval\":5000}],"
                + "\"service\":[{\"at\":" + t + ",\"odo\":39000,\"parts\":500,\"labor\":0}],"
                + "\"odos\":[{\"at\":" + (now - 10 * DAY - 3_600_000) + ",\"km\":41005},"
                + "{\"at\":" + (t + 7000) + ",\"km\":42005}]}"));
        service = Rig.listen();

        Rig.command("العربية بتعمل كام كيلو في اللتر و تكلفة الكيلو كام و الاستهلاك زاد ولا قل"
                + " و البنزين غلي ولا العربية بتصرف اكتر و العربية هتمشي كام كيلو و اخر فولت كانت امتى");
        // 1905 km over the 180 L after the first fill gives 10.6.
        says(string(R.string.car_km_l_full, "10.6") + " — " + string(R.string.car_use_up_advice));
        next();
        // The costs after the first fill, 1970, over 1905 km give 1.0; the first fill's cost is
        // left out.
        says(string(R.string.car_cost_km, "1.0"));
        next();
        // The last stretch gives 9.0 against 1635 km over 150 L (10.9) for the earlier ones, about
        // 17% worse.
        says(string(R.string.car_trend_worse, "9.0", "17"));
        next();
        says(string(R.string.car_pvu_both) + " — "
                + string(R.string.car_pvu_numbers, "10.0", "12.0", "12.0", "9.0"));
        next();
        // The last fill of 30 L at 9.0 km/L (765 km over 85 L in the last three stretches) gives
        // 270 km, less the 100 km driven since 41905.
        says(string(R.string.car_range, "170"));
        next();
        String date = new SimpleDateFormat("d MMM yyyy", new Locale("ar", "EG")).format(new Date(t + 6000));
        says(string(R.string.car_last_fill, date) + " — 30.0 لتر بـ360 جنيه");

        Rig.command("فاضل كام على الزيت و فكرني بتغيير الزيت بعد 1500 كيلو و مصاريف العربية السنة دي"
                + " و مصاريف اخر شهور و صرفت كام على البنزين و العداد 42100");
        // Oil changed at 39000 with a 5000 km interval is due at 44000; from 42005 that leaves
        // 1995 km, with 3005 km driven since.
        says(string(R.string.car_oil_left, "1995", "3005", string(R.string.car_days, "20")));
        next();
        says(string(R.string.car_oil_remind, "1500"));
        // The new interval is the 3005 km already driven plus the 1500 asked for.
        assertEquals(4505, new Car(app).records().lastOil().intervalKm);
        next();
        // Fuel comes to 2270 this month and this year, and adding the 350 oil and the 500 service
        // gives 3120 for the whole car.
        says(string(R.string.car_spend, "2270", "2270", "3120"));
        next();
        String[] months = app.getResources().getStringArray(R.array.car_month_names);
        StringBuilder spent = new StringBuilder(string(R.string.car_months_prefix));
        // The six-month list ends with the current month, which holds all of the 3120 spent.
        for (int i = 0; i < 6; i++) spent.append(i > 0 ? "، " : "").append(months[i]).append(i < 5 ? " 0" : " 3120");
        says(spent.toString());
        next();
        says(string(R.string.car_fuel_report, "2270", "2270", "7"));
        next();
        says(string(R.string.car_odo_saved, "42100"));
        assertEquals(42100, new Car(app).records().odometer());
    }

    @Test public void carPartsAndGarage() throws Exception {
        long now = System.currentTimeMillis();
        String part = "{\"at\":%d,\"odo\":40000,\"item\":\"%s\",\"parts\":0,\"labor\":0,"
                + "\"intervalKm\":%d,\"intervalMonths\":%d}";
        // Due points: the air filter is due at 50000 (8660 km left from 41340), the 12-month
        // battery is due about 15 days after 350 days, and the wipers have no interval, so they
        // are unknown.
        assertTrue(new Car(app).restore("{\"parts\":[" + String.format(Locale.US, part, now, "فلتر هوا", 10000, 0)
                + "," + String.format(Locale.US, part, now - 350 * DAY, "بطاريه", 0, 12)
                + "," + String.format(Locale.US, part, now, "مساحات", 0, 0)
                + "],\"odos\":[{\"at\":" + now + ",\"km\":41340}]}"));
        service = Rig.listen();

        Rig.command("فكرني اغير التيل كل 40000 كيلو و التيل فاضل له كام و فلتر الهوا فاضل له كام"
                + " و ايه القطع اللي قرب ميعادها و ايه القطع اللي مش معروف ميعادها");
        says(string(R.string.car_part_plan_km, "تيل", "40000"));
        assertEquals(40000, new Car(app).records().partIntervalKm("تيل"));
        next();
        // تيل has a plan but no record, so the whole 40000 km interval is left.
        says(string(R.string.car_part_km_left, "تيل", "40000"));
        next();
        says(string(R.string.car_part_km_left, "فلتر الهوا", "8660"));
        next();
        says(string(R.string.car_parts_due, "بطاريه"));
        next();
        says(string(R.string.car_parts_unknown, "مساحات"));

        Rig.command("ضيف عربية اسمها الفيات و انهي عربيه معايا و حول على عربيه الفيات"
                + " و ايه القطع اللي مش معروف ميعادها");
        says(string(R.string.car_added, "الفيات"));
        next();
        // The list reply gives every car, then the active one; switching changes the active car
        // and the new car has no parts, so all are known.
        says(string(R.string.car_list, "عربيتي · الفيات", "عربيتي"));
        next();
        says(string(R.string.car_switched, "الفيات"));
        next();
        says(string(R.string.car_parts_all_known));
        assertEquals("الفيات", new Car(app).activeName());
    }

    @Test public void carEntriesThatAskFirstAreStoredAfterTheAnswer() throws Exception {
        service = Rig.listen();
        Rig.voice();
        // Oil entered with no interval is stored with 5000 km, as checked at the end of this test.
        Rig.command("غيرت الزيت ب350 على 39000");
        confirm(string(R.string.car_confirm_oil_cost, "350", "39000"), "ايوه",
                string(R.string.car_oil_saved_cost, "350", "39000"));
        Rig.command("غيرت البطاريه ب1200 على 41000");
        confirm(string(R.string.car_confirm_part, "بطاريه", "1200", "41000"), "ايوه",
                string(R.string.car_part_saved, "بطاريه", "1200", "41000"));
        // The service names no odometer, so it is stored at 41000, the reading from the battery
        // entry just before it.
        Rig.command("سجل صيانة ب800 تغيير تيل");
        confirm(string(R.string.car_confirm_service, "800"), "ايوه",
                string(R.string.car_service_saved, "800"));
        Rig.command("حطيت بنزين 30 لتر ب450");
        // Answering "لا" stores a partial fill with no odometer; the next odometer reading is
        // attached to that fill, not logged as a separate reading.
        confirm(string(R.string.car_fuel_full_question), "لا",
                string(R.string.car_fuel_saved_partial, "30.0", "450"));
        Rig.command("العداد 41200");
        says(string(R.string.car_odo_attached, "41200"));

        CarRecords r = new Car(app).records();
        CarRecords.Oil oil = r.oil.get(0);
        assertEquals("39000 350.0 5000", oil.odometer + " " + oil.oilCost + " " + oil.intervalKm);
        CarRecords.Part part = r.parts.get(0);
        assertEquals("بطاريه 1200.0 41000", part.item + " " + part.parts + " " + part.odometer);
        CarRecords.Service done = r.service.get(0);
        assertEquals("تغيير تيل 800.0 41000", done.item + " " + done.parts + " " + done.odometer);
        CarRecords.Fuel fill = r.fuel.get(0);
        assertEquals("30.0 450.0 41200 false", fill.liters + " " + fill.total + " " + fill.odometer + " " + fill.full);
    }
}
