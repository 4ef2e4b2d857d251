/*
 * The listening service and the voice jobs, run as the driver runs them: WakeService starts from
 * its start command, the microphone hears the wake phrase and a command (the org.vosk stand-in
 * hears the queued phrases), and each test checks what the driver gets: an opened app or call, a
 * stored record, a notification or a spoken message.
 */
package com.evravan.anghamivoice;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest extends Rig {

    private Intent started() { return shadowOf(app).getNextStartedActivity(); }

    /** The address book the phone would hold. */
    public static class Book extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(new Object[] { "أحمد علي", "01001234567" });
            c.addRow(new Object[] { "ماما", "01112223334" });
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void listeningServiceTakesTheWakePhraseAndOneCommand() throws Exception {
        service = Rig.listen();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(string(R.string.wake_stop), n.actions[0].title.toString());
        Rig.command("ارجع للتطبيق");
        Rig.await(() -> WakeService.lastAction.equals(string(R.string.cmd_back)));
        assertEquals(HomeActivity.class.getName(), started().getComponent().getClassName());
        service.withIntent(new Intent(WakeService.ACTION_STOP)).startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        Rig.await(() -> !WakeService.running);
    }

    @Test public void commandFallsBackToTheSystemRecognizer() throws Exception {
        Rig.recognitionService(app);
        service = Rig.listen();
        Rig.idleFor(5);
        Rig.say("أنغامي");   // then nothing the offline recognizer can make out
        Rig.await(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
        Rig.hear("ارجع للتطبيق");
        Rig.await(() -> WakeService.lastAction.equals(string(R.string.cmd_back)));
        assertEquals(HomeActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test public void songSearchOpensTheSongAndKeepsItInTheLibrary() throws Exception {
        service = Rig.listen();
        Rig.command("شغل نور العين");
        Rig.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("https://play.anghami.com/song/s1002", started().getDataString());
        assertEquals("s1002", new Library(app).match("نور العين").get(0).id);
        Rig.idleFor(2);   // BackToApp brings the drive screen back over the player
        assertEquals(DriveActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test public void musicModeHearsOnlyItsShortGrammar() throws Exception {
        shadowOf((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).setIsMusicActive(true);
        service = Rig.listen();
        Rig.idleFor(5);
        Rig.say("مزيكا");   // a wake word, but not one of music mode's phrases
        Rig.await(Rig::heard);
        Rig.pause(300);
        assertEquals("", WakeService.lastAction);
        Rig.say("أنغامي");
        Rig.await(() -> WakeService.lastAction.equals(string(R.string.wake_heard)));
    }

    @Test public void partsDueReminderIsPostedInTheDay() throws Exception {
        // The reminder only shows between 08:00 and 21:59: the phone is set where it is noon now.
        TimeZone home = TimeZone.getDefault();
        int offset = 12 - java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 14 ? offset - 24 : offset)));
        try {
            Car car = new Car(app);
            car.addPart("فلتر هوا", 300, 40000, 10000, 0);
            car.setOdometer(49800);
            service = Rig.listen();
            Rig.idleFor(60);   // checked at most once a minute, while the road is quiet
            NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
            Rig.await(() -> shadowOf(nm).getNotification(104) != null);
            assertEquals(string(R.string.car_parts_due, "فلتر هوا"),
                    shadowOf(nm).getNotification(104).extras.getString(Notification.EXTRA_TEXT));
        } finally {
            TimeZone.setDefault(home);
        }
    }

    @Test public void navigatesToASavedPlace() throws Exception {
        new Places(app).savePlace("البيت", 30.05, 31.24, "");
        service = Rig.listen();
        Rig.command("وديني البيت");
        Rig.await(() -> WakeService.lastAction.equals(string(R.string.cmd_nav, "البيت")));
        assertEquals("google.navigation:q=30.05,31.24", started().getDataString());
        assertEquals("البيت", new Trips(app).lastTrip());
    }

    @Test public void callsAContactAfterYes() throws Exception {
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new Book());
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        service = Rig.listen();
        Rig.voice();
        Rig.command("كلم أحمد علي");
        Rig.await(() -> WakeService.lastAction.equals(string(R.string.confirm_call, "أحمد علي")));
        Rig.answer("ايوه");
        Rig.await(() -> WakeService.lastAction.equals(string(R.string.cmd_calling, "أحمد علي")));
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01001234567", call.getDataString());
    }

    @Test public void volumeIsSetToTheSpokenLevel() throws Exception {
        service = Rig.listen();
        Rig.command("خلي الصوت 40");
        AudioManager am = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        Rig.await(() -> WakeService.lastAction.equals(string(R.string.cmd_volume, "40")));
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test public void fuelFillIsLogged() throws Exception {
        service = Rig.listen();
        Rig.command("حطيت بنزين فول 25 لتر ب500 جنيه على العداد 45000");
        Rig.await(() -> WakeService.lastAction.startsWith(string(R.string.car_fuel_full, "500", "25.0", "45000")));
        CarRecords r = new Car(app).records();
        assertEquals(1, r.fuel.size());
        assertEquals(45000, r.fuel.get(0).odometer);
        assertTrue(r.fuel.get(0).full);
    }
}
