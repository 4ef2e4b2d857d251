/*
 * The screens and the notification reader, run as their user runs them: each activity starts
 * from its intent, its views are filled from the app's state, and each control does its job
 * (opens a screen, writes a file, stores a record, downloads the model, reads a photo).
 */
package com.evravan.anghamivoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.vosk.Recognizer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives each screen from its intent through clicks and results, then checks its views, the files
 * it writes, the intents it starts and the app's stored state. Activities are built with
 * Robolectric, and their clicks are followed by running the main looper, so posted work lands
 * before each assertion. Anything the screens hand to the system, such as document pickers,
 * settings pages and the wake service, is read back from the shadows' queues of started intents.
 * Results are fed in through receiveResult as if the picker or the odometer screen had answered.
 * Work on the app's own threads is waited for with Rig.await.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private Application app;

    /**
     * Run once per class; Rig.servers ignores a BindException, so servers already listening from
     * an earlier class are reused.
     */
    @BeforeClass public static void servers() throws Exception { Rig.servers(); }

    /**
     * The wake service's flags are static, so they are reset here. Each test then starts with the
     * service stopped and no problem recorded. Rig.microphone empties the queued phrases and gives
     * the microphone silence.
     */
    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        WakeService.running = false;
        WakeService.lastProblem = "";
        Rig.microphone();
    }

    private String string(int id, Object... args) { return app.getString(id, args); }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Idling after the click lets work the handler posted to the main thread run before the caller
     * asserts.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The file a document picker would hand back. */
    private Intent picked(String name) {
        // A file URI in the cache directory; the screen writes through it and read() opens the
        // same file by name.
        return new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), name)));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(app.getCacheDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    private void grantNotificationAccess() {
        // Android records granted listener access as flattened component names in this secure
        // setting, so writing this component here grants access.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotifyReader.class).flattenToString());
    }

    // The build packages every resource at the id the committed R.java gives it.
    @Test public void resourcesStandAtTheCommittedIds() throws Exception {
        // Counts the ids checked, so the test cannot pass on an empty loop. getIdentifier returns
        // 0 for a name that is not packaged, and those fields are skipped.
        int seen = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field f : type.getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) continue;
                int id = app.getResources().getIdentifier(f.getName(), type.getSimpleName(), app.getPackageName());
                if (id != 0) { assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id); seen++; }
            }
        }
        assertTrue(seen > 400);
        // One string, two callers: the car card and the spoken answer both fill all three parts.
        assertTrue(string(R.string.car_oil_left, "800", "4200", string(R.string.car_days, "20")).contains("4200"));
    }

    // The launcher activity in the manifest opens.
    @Test public void launcherOpensHome() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        // The launch intent is passed in, so the activity starts with the same intent the launcher
        // would give it.
        Activity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        assertEquals(string(R.string.home_idle), text(home, R.id.homeState));
    }

    // The home screen's state, banner, car summary, buttons and the session report.
    @Test public void homeShowsStateCarAndReport() throws Exception {
        Car car = new Car(app);
        car.setOdometer(45000);
        car.addFuel(40, 800, 45000, true, true);
        // The two session calls record one session with 80 at its start and 70 at its end.
        Stats stats = new Stats(app);
        stats.sessionStarted(80);
        Rig.pause(5); // a session that lasts no millisecond leaves no summary
        stats.sessionStopped(70);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(string(R.string.home_banner_missing), text(home, R.id.homeBanner));
        assertEquals(string(R.string.home_odo, "45,000"), text(home, R.id.homeOdo));
        assertEquals(string(R.string.home_oil_unknown), text(home, R.id.homeOil));
        assertEquals(string(R.string.home_fuel, "800"), text(home, R.id.homeFuel));
        assertEquals(View.VISIBLE, home.findViewById(R.id.homeBattery).getVisibility());

        click(home, R.id.homeBanner);
        // getNextStartedActivity removes the intent it returns, so each click is checked against
        // exactly the activity it started.
        assertEquals(SetupActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        click(home, R.id.homeCar);
        assertEquals(CarActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        click(home, R.id.homeDrive);
        assertEquals(DriveActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        click(home, R.id.wakeTune);
        assertEquals(TuneActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        click(home, R.id.batteryReport);
        Intent save = shadowOf(home).getNextStartedActivity();
        assertEquals("text/csv", save.getType());
        // The save intent returns as if the document picker chose sessions.csv in the cache
        // directory.
        shadowOf(home).receiveResult(save, Activity.RESULT_OK, picked("sessions.csv"));
        assertEquals(string(R.string.battery_report_ok), ShadowToast.getTextOfLatestToast());
        // Index 1 is the first line after the first newline, the session's row, which the report
        // writes starting with 1.0.
        assertTrue(read("sessions.csv").split("\n")[1].startsWith("1.0,"));

        Rig.installModel(app);
        grantNotificationAccess();
        // The running flag is set directly instead of starting the service. The two idle seconds
        // give the open screen time to pick up the model, the listener access and the running
        // state without a restart.
        WakeService.running = true;
        Rig.idleFor(2);
        assertEquals(View.GONE, home.findViewById(R.id.homeBanner).getVisibility());
        assertEquals(string(R.string.home_listening), text(home, R.id.homeState));
    }

    // The set-up screen downloads the model from the model host and sees notification access.
    @Test public void setupDownloadsTheModel() {
        Activity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        assertEquals(string(R.string.setup_model_missing), text(setup, R.id.setupModelStatus));
        assertEquals(string(R.string.setup_notif_missing), text(setup, R.id.setupNotifStatus));
        click(setup, R.id.setupModelBtn);
        // The download runs off the main thread against the model host Rig.servers started. await
        // keeps running the main looper until the progress line reads done, and fails after 60
        // seconds.
        Rig.await(() -> text(setup, R.id.setupModelProgress).equals(string(R.string.setup_model_done)));
        assertTrue(ModelStore.ready(app));
        grantNotificationAccess();
        // The notification status only changes after the grant, so the looper is run for a second
        // first to let the screen re-check.
        Rig.idleFor(1);
        assertEquals(string(R.string.setup_model_done), text(setup, R.id.setupModelStatus));
        assertEquals(string(R.string.setup_notif_done), text(setup, R.id.setupNotifStatus));
        click(setup, R.id.setupNotifBtn);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(setup).getNextStartedActivity().getAction());
        click(setup, R.id.setupDone);
        assertTrue(setup.isFinishing());
    }

    // The drive screen asks for the permissions, then starts listening; live lines follow.
    @Test public void driveStartsListening() {
        DriveActivity drive = Robolectric.buildActivity(DriveActivity.class).setup().get();
        assertEquals(string(R.string.drive_start), text(drive, R.id.driveMicLabel));
        click(drive, R.id.driveMic);
        // More than one permission is asked for in a single request when the microphone is first
        // pressed.
        assertTrue(shadowOf(drive).getLastRequestedPermission().requestedPermissions.length > 1);
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // The result arrives directly with empty arrays; the microphone permission was granted on
        // the application just before.
        drive.onRequestPermissionsResult(0x191, new String[0], new int[0]);
        // The overlay settings page is opened first, and the start command for WakeService is
        // queued on the application.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(drive).getNextStartedActivity().getAction());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(WakeService.class.getName(), start.getComponent().getClassName());
        assertEquals(WakeService.ACTION_START, start.getAction());

        // The service's shared state is set by hand, so the screen is tested without a running
        // wake loop.
        WakeService.running = true;
        WakeService.lastHeard = "شغل نور العين";
        Rig.idleFor(2);
        assertEquals(string(R.string.drive_stop), text(drive, R.id.driveMicLabel));
        assertEquals(string(R.string.drive_last_heard, "شغل نور العين"), text(drive, R.id.driveHeard));
        assertEquals(string(R.string.drive_nav_none), text(drive, R.id.driveNav));
        click(drive, R.id.driveMic);
        assertEquals(WakeService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        click(drive, R.id.drivePause);
        // This intent is read from the application's queue, not the activity's.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    // The car card's figures, car chips, the odometer photo result and the PDF report.
    @Test public void carCardShowsFiguresSwitchesCarsAndWritesPdf() throws Exception {
        Car car = new Car(app);
        car.addFuel(40, 800, 45000, true, true);
        car.addFuel(30, 600, 45400, true, true);
        CarActivity card = Robolectric.buildActivity(CarActivity.class).setup().get();
        assertTrue(text(card, R.id.carOdo).startsWith("45,400"));
        // The first fill at 45,000 km and the second at 45,400 km leave 400 km on the second
        // fill's 30 litres, which is 13.33 km per litre.
        assertTrue(text(card, R.id.carKmPerL).startsWith("13.3"));

        // The odometer screen hands back a reading with its photo.
        card.findViewById(R.id.carOdoPhoto).performClick();
        Intent odo = shadowOf(card).getNextStartedActivity();
        File photo = new File(app.getFilesDir(), "odo.jpg");
        // The photo path in the result names a real, one-byte file in the files directory.
        Files.write(photo.toPath(), new byte[] { 1 });
        shadowOf(card).receiveResult(odo, Activity.RESULT_OK,
                new Intent().putExtra(OdoActivity.EXTRA_KM, "45900").putExtra(OdoActivity.EXTRA_PHOTO, photo.getPath()));
        // A fresh Car reads the stored records, which shows the reading was saved and not only
        // displayed.
        assertEquals(45900, new Car(app).records().odometer());
        assertTrue(text(card, R.id.carOdo).startsWith("45,900"));

        // Add a car through the "+" chip, then switch back by its chip.
        LinearLayout chips = card.findViewById(R.id.carChips);
        chips.getChildAt(chips.getChildCount() - 1).performClick();
        // The most recent dialog is the name prompt the chip opened; its view is the text field
        // for the new car's name.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("الفيات");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Rig.idleFor(1);
        assertEquals("الفيات", new Car(app).activeName());
        // The new car has no records yet, so its odometer line shows a dash.
        assertEquals("—", text(card, R.id.carOdo));
        // The first chip's label is read before it is clicked, so the switch back can be checked
        // by name.
        String first = ((Button) chips.getChildAt(0)).getText().toString();
        chips.getChildAt(0).performClick();
        assertEquals(first, new Car(app).activeName());

        card.findViewById(R.id.carPdf).performClick();
        Intent save = shadowOf(card).getNextStartedActivity();
        assertEquals("application/pdf", save.getType());
        shadowOf(card).receiveResult(save, Activity.RESULT_OK, picked("car.pdf"));
        assertEquals(string(R.string.car_pdf_ok), ShadowToast.getTextOfLatestToast());
        // PDFBox parses the file written through the picked URI; one page is expected.
        try (PDDocument pdf = Loader.loadPDF(new File(app.getCacheDir(), "car.pdf"))) {
            assertEquals(1, pdf.getNumberOfPages());
        }
    }

    // A spoken number, then a picked photo read by OCR, nudged, kept over a rotation,
    // saved past the jump warning.
    @Test public void odometerPhotoIsReadAndSaved() throws Exception {
        new Car(app).setOdometer(40000);
        // A white 600 by 300 image with 45200 in large black digits, saved as a JPEG, serves as
        // the picked dashboard photo.
        Bitmap shot = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.WHITE);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(Color.BLACK);
        ink.setTextSize(90);
        new Canvas(shot).drawText("45200", 60, 185, ink);
        File file = new File(app.getCacheDir(), "dash.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) { shot.compress(Bitmap.CompressFormat.JPEG, 95, out); }

        // With a recognition service registered, the speak button can start the system recognizer,
        // and Rig.hear answers it.
        Rig.recognitionService(app);
        ActivityController<OdoActivity> c = Robolectric.buildActivity(OdoActivity.class).setup();
        OdoActivity odo = c.get();
        click(odo, R.id.odoSpeak);
        assertEquals(string(R.string.odo_speak_now), text(odo, R.id.odoHint));
        // Rig.hear hands these words to the latest SpeechRecognizer as its result and runs the
        // main looper.
        Rig.hear("خمسة وأربعين ألف وتلتمية");
        assertEquals("45,300", text(odo, R.id.odoNumber));
        click(odo, R.id.odoPick);
        shadowOf(odo).receiveResult(shadowOf(odo).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // The photo is read off the main thread; the hint changes when a reading was found.
        Rig.await(() -> text(odo, R.id.odoHint).equals(string(R.string.odo_guess_ok)));
        assertEquals("45,200", text(odo, R.id.odoNumber));
        click(odo, R.id.odoPlus);
        assertEquals("45,201", text(odo, R.id.odoNumber));

        // recreate rebuilds the activity as a rotation would, and the nudged reading must survive
        // it.
        c.recreate();
        OdoActivity again = c.get();
        assertEquals("45,201", text(again, R.id.odoNumber));
        click(again, R.id.odoSave);
        // The stored odometer was 40,000, so 45,201 is a jump of 5,201. The first save only shows
        // the warning, and the second press saves anyway.
        assertEquals(string(R.string.odo_gate_jump, "5,201"), text(again, R.id.odoWarn));
        click(again, R.id.odoSave);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals("45201", shadowOf(again).getResultIntent().getStringExtra(OdoActivity.EXTRA_KM));
        assertTrue(new File(shadowOf(again).getResultIntent().getStringExtra(OdoActivity.EXTRA_PHOTO)).exists());

        // The camera writes its shot through the photo uri, and a reader gets it back whole.
        Uri camera = PhotoProvider.uriFor(app);
        try (OutputStream w = app.getContentResolver().openOutputStream(camera, "w")) { w.write(new byte[] { 1, 2, 3 }); }
        try (InputStream r = app.getContentResolver().openInputStream(camera)) { assertEquals(3, r.readAllBytes().length); }
    }

    // Records list with filters, CSV export, backup and restore.
    @Test public void recordsFilterExportAndRestore() throws Exception {
        Car car = new Car(app);
        car.addFuel(40, 800, 45000, true, true);
        car.addService("فرامل", 350, 45100);
        RecordsActivity rec = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        LinearLayout log = rec.findViewById(R.id.recLog);
        // One fuel record and one service record give two rows. The chip at index 1 filters them
        // down to one.
        assertEquals(2, log.getChildCount());
        ((LinearLayout) rec.findViewById(R.id.recChips)).getChildAt(1).performClick();
        assertEquals(1, log.getChildCount());

        click(rec, R.id.recCsv);
        shadowOf(rec).receiveResult(shadowOf(rec).getNextStartedActivity(), Activity.RESULT_OK, picked("car.csv"));
        assertEquals(string(R.string.car_export_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(read("car.csv").contains("فرامل"));

        click(rec, R.id.recBackup);
        shadowOf(rec).receiveResult(shadowOf(rec).getNextStartedActivity(), Activity.RESULT_OK, picked("backup.json"));
        assertEquals(string(R.string.car_backup_ok), ShadowToast.getTextOfLatestToast());
        // A second fuel record is stored after the backup. One fuel record after the restore shows
        // the restore replaced the records instead of adding to them.
        new Car(app).addFuel(10, 200, 45300, true, true);
        click(rec, R.id.recRestore);
        shadowOf(rec).receiveResult(shadowOf(rec).getNextStartedActivity(), Activity.RESULT_OK, picked("backup.json"));
        assertEquals(string(R.string.car_restore_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(1, new Car(app).records().fuel.size());
    }

    // A wake word that isn't recognised is taught, saved where WakeService loads it.
    @Test public void tuneTeachesTheWakeWord() throws Exception {
        Rig.installModel(app);
        Arabic.loadPairs("");
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        TuneActivity tune = Robolectric.buildActivity(TuneActivity.class).setup().get();
        // Queues the phrase for the recognizer and one burst of speech for the microphone, which
        // the recording reads.
        Rig.say("كلبوظ");
        click(tune, R.id.tuneRecord);
        assertEquals(string(R.string.tune_recording), text(tune, R.id.tuneStatus));
        Rig.await(() -> text(tune, R.id.tuneVerdict).length() > 0);
        assertEquals(string(R.string.tune_what_heard, "كلبوظ"), text(tune, R.id.tuneHeard));
        assertEquals(string(R.string.tune_failed), text(tune, R.id.tuneVerdict));
        click(tune, R.id.tuneTeach);
        assertEquals(string(R.string.tune_taught), text(tune, R.id.tuneStatus));

        // A newly created WakeService loads the taught word on its own, and a phrase ending in
        // that word then counts as the wake phrase.
        Arabic.loadPairs("");
        Robolectric.buildService(WakeService.class).create();
        assertTrue(WakeService.isWakePhrase("يا كلبوظ"));
    }

    // Posted notifications feed ReplyHub and NavInfo; the component grants media access.
    @Test public void notificationReaderFeedsRepliesAndNavigation() {
        NotifyReader reader = Robolectric.buildService(NotifyReader.class).create().get();
        RemoteInput input = new RemoteInput.Builder("reply").setAllowFreeFormInput(true).build();
        Notification.Action reply = new Notification.Action.Builder(null, "Reply",
                PendingIntent.getBroadcast(app, 0, new Intent("reply"), PendingIntent.FLAG_MUTABLE))
                .addRemoteInput(input).build();
        Notification chat = new Notification.Builder(app, "c").setContentTitle("سامي")
                .setContentText("انت فين؟").addAction(reply).build();
        // A chat notification with a reply action that has free-form remote input.
        reader.onNotificationPosted(posted("com.whatsapp", chat));
        assertEquals("سامي: انت فين؟", ReplyHub.lastMessage());
        reader.onNotificationPosted(posted("com.whatsapp", new Notification.Builder(app, "c")
                .setContentTitle("سامي").setContentText("اتأخرت؟").addAction(reply).build()));
        // A second message from the same sender replaces the first as the latest message.
        assertEquals("سامي: اتأخرت؟", ReplyHub.lastMessage());
        // The reply goes through the remote-input action stored for that sender, and true reports
        // that it was sent.
        assertTrue(ReplyHub.reply(app, "سامي", "جاي"));

        StatusBarNotification nav = posted(NotifyReader.MAPS, new Notification.Builder(app, "n")
                .setContentTitle("12 دقيقة").setContentText("الوصول 3:40").build());
        reader.onNotificationPosted(nav);
        // Title and text of a notification from the maps package are joined with a dash. Removing
        // the notification empties the line again.
        assertEquals("12 دقيقة — الوصول 3:40", NavInfo.last());
        reader.onNotificationRemoved(nav);
        assertEquals("", NavInfo.last());

        // Media access follows the same listener setting, so it turns true only after the
        // component is written there.
        assertFalse(Media.granted(app));
        grantNotificationAccess();
        assertTrue(Media.granted(app));
    }

    /**
     * The package serves as both package and op package, with id 1, no tag, this process's uid and
     * user, and the current time as post time.
     */
    private static StatusBarNotification posted(String pkg, Notification n) {
        return new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, n,
                UserHandle.getUserHandleForUid(Process.myUid()), null, System.currentTimeMillis());
    }
}
