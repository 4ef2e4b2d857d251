/*
 * Turns voice commands into Android intents that open other apps, place calls, send SMS, end calls
 * and switch do-not-disturb. Each launching method first checks canLaunchFromBackground, then
 * tries a chain of intents from most specific to most general, stopping at the first that starts
 * and returning false when none does instead of throwing. Launches go through start, which also
 * calls BackToApp.after, or startAndStay, which leaves the opened app in front. Methods that act
 * directly (sendSms, endCall, setDnd) check their permission first and turn any exception into a
 * false result.
 */
package com.evravan.anghamivoice;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;

import java.util.Locale;

/** Hands voice commands over to other apps: maps, Anghami, WhatsApp, dialer, SMS, settings. */
public class Actions {

    /** Background-start rules only exist on Android 10 (Q) and newer; there the
     *  "Display over other apps" permission is required. */
    public static boolean canLaunchFromBackground(Context ctx) {
        // Below API 29 there is no background-activity restriction, so this returns true without
        // consulting the overlay setting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        return Settings.canDrawOverlays(ctx);
    }

    /**
     * NEW_TASK is added because ctx may be a service or application context, where startActivity
     * without it throws; every exception, including no activity able to handle the intent, becomes
     * false so the caller can try its next fallback.
     */
    private static boolean start(Context ctx, Intent i) {
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // BackToApp.after is reached only when startActivity returned without throwing.
        try { ctx.startActivity(i); BackToApp.after(ctx); return true; }
        catch (Exception e) { return false; }
    }
    
    /** Same as start(), but without BackToApp.after(): the opened app stays in front. */
    private static boolean startAndStay(Context ctx, Intent i) {
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { ctx.startActivity(i); return true; } catch (Exception e) { return false; }
    }

    /** Maps turn-by-turn. Empty destination → just open the map. */
    public static boolean navigate(Context ctx, String where) {
    	if (!canLaunchFromBackground(ctx)) return false;
        // Null and whitespace-only destinations both become the empty query, which opens the map
        // with no route.
        String q = (where == null) ? "" : where.trim();
        if (q.isEmpty()) {
            // The first try is pinned to the Google Maps package; if that fails, the same geo:0,0
            // intent without a package lets any map app handle it.
            Intent pick = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:0,0"));
            pick.setPackage("com.google.android.apps.maps");
            if (start(ctx, pick)) return true;
            return start(ctx, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:0,0")));
        }
        // The destination is URI-encoded, so "Cairo Tower" becomes q=Cairo%20Tower; this scheme is
        // a Google Maps one, hence the package pin.
        Intent nav = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(
                "google.navigation:q=" + Uri.encode(q)));
        nav.setPackage("com.google.android.apps.maps");
        if (start(ctx, nav)) return true;
        // Fallback for any geo: handler, which gets a place search rather than turn-by-turn
        // directions.
        Intent loose = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(
                "geo:0,0?q=" + Uri.encode(q)));
        if (start(ctx, loose)) return true;
        return false;
    }

    /** Maps turn-by-turn straight to a lat/lng; falls back to any geo: handler. */
    public static boolean navigateGeo(Context ctx, double lat, double lng, String name) {
    	if (!canLaunchFromBackground(ctx)) return false;
        // Plain double concatenation, e.g. 30.0444 and 31.2357 give "30.0444,31.2357".
        String coords = lat + "," + lng;
        Intent nav = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(
                "google.navigation:q=" + coords));
        nav.setPackage("com.google.android.apps.maps");
        if (start(ctx, nav)) return true;
        // The coordinates serve both as map centre and as query, so a generic map app drops a pin
        // at the destination.
        Intent loose = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(
                "geo:" + coords + "?q=" + coords));
        if (start(ctx, loose)) return true;
        // Never pretend a destination was reached when nothing opened.
        return false;
    }

    /** Anghami: open an artist page, first through the web link, then the app scheme. */
    public static boolean openArtist(Context ctx, String id) {
    	if (!canLaunchFromBackground(ctx)) return false;
        // The https link carries no package, so any handler for it may open it; only if nothing
        // starts is the app's own scheme tried, pinned to com.anghami.
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(
                "https://play.anghami.com/artist/" + id));
        if (start(ctx, web)) return true;
        Intent app = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("anghami://artist/" + id));
        app.setPackage("com.anghami");
        return start(ctx, app);
    }

    /** Bring this app's own main screen to the front. */
    public static boolean openMainApp(Context ctx) {
        // An explicit intent to HomeActivity; CLEAR_TOP with SINGLE_TOP reuses an existing
        // instance at the top of its task instead of stacking a new copy. No background-launch
        // check is made here.
        Intent i = new Intent(ctx, HomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return start(ctx, i);
    }

    /** Open an installed app by its package name. */
    public static boolean openApp(Context ctx, String query) {
        // Passes query straight to Apps.open, so it must already be a package name, not a spoken
        // label.
        return Apps.open(ctx, query);
    }

    /** Open a WhatsApp chat with this number, optionally with the text pre-filled. Never auto-sends. */
    public static boolean whatsapp(Context ctx, String number, String text) {
    	if (!canLaunchFromBackground(ctx)) return false;
        // digits is reused by all three fallbacks below.
        String digits = Contacts.toWaNumber(number);
        String body = (text == null) ? "" : text.trim();
        String url = "https://wa.me/" + digits + (body.isEmpty() ? "" : "?text=" + Uri.encode(body));
        // All three attempts use startAndStay so the chat or composer stays in front for the user
        // to press send.
        if (startAndStay(ctx, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)))) return true;
        // Fallback: the WhatsApp app's own scheme.
        String app = "whatsapp://send?" + (body.isEmpty() ? "" : "text=" + Uri.encode(body));
        if (startAndStay(ctx, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(app)))) return true;
        // Last resort: an SMS composer to the same number with the text.
        return startAndStay(ctx, new Intent(Intent.ACTION_SENDTO,
                android.net.Uri.parse("smsto:" + digits)).putExtra("sms_body", body));
    }

    /** Open the dialer with this number ready; the user taps call.
     *  (ACTION_CALL is available via {@link #callNow}.) */
    public static boolean call(Context ctx, String number) {
    	if (!canLaunchFromBackground(ctx)) return false;
        // Everything except digits and plus is dropped, so "+20 (100) 123-4567" becomes
        // +201001234567.
        String digits = number.replaceAll("[^0-9+]", "");
        Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + digits));
        // ACTION_DIAL needs no permission; the user still has to tap call.
        return startAndStay(ctx, i);
    }

    /** Direct, one-tap call (needs the CALL_PHONE permission); otherwise the dialer. */
    public static boolean callNow(Context ctx, String number) {
    	if (!canLaunchFromBackground(ctx)) return false;
        String digits = number.replaceAll("[^0-9+]", "");
        // Without CALL_PHONE, ACTION_CALL throws a SecurityException, so the grant is checked
        // first and the dialer is used instead.
        if (ctx.checkSelfPermission(android.Manifest.permission.CALL_PHONE) != android.content.pm.PackageManager.PERMISSION_GRANTED)
            return call(ctx, number);
        Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + digits));
        // Uses start rather than startAndStay, so BackToApp.after is also called once the call
        // intent starts.
        if (start(ctx, i)) return true;
        return call(ctx, number);   // last resort: open the dialer
    }

    /** Best-effort: read the number of the last call from the call log (needs READ_CALL_LOG). */
    public static String lastNumber(Context ctx) {
        Cursor c = null;
        try {
            // Sorted by DATE descending, so moveToFirst lands on the most recent call.
            c = ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME},
                    null, null, CallLog.Calls.DATE + " DESC");
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) {}
        finally { if (c != null) c.close(); }
        // A missing permission, null cursor or empty log all end here with the empty string rather
        // than null, so callers can test isEmpty.
        return "";
    }

    /** End the current call (needs ANSWER_PHONE_CALLS). */
    public static boolean endCall(Context ctx) {
        try {
            // TelecomManager.endCall requires ANSWER_PHONE_CALLS; without it this reports false
            // instead of trying.
            if (ctx.checkSelfPermission(android.Manifest.permission.ANSWER_PHONE_CALLS) != android.content.pm.PackageManager.PERMISSION_GRANTED)
                return false;
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            if (tm == null) return false;
            // Passes on the platform's result, which is false when there was no call to end.
            return tm.endCall();
        } catch (Exception e) { return false; }
    }

    /** Do-not-disturb on/off (priority only when on). Needs notification-policy access; if it
     *  isn't granted yet, open that access screen and report failure. */
    public static boolean setDnd(Context ctx, boolean on) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return false;
            // Changing the interruption filter without policy access throws SecurityException, so
            // the access screen is opened for the user instead, and the result is false because
            // nothing changed yet.
            if (!nm.isNotificationPolicyAccessGranted()) {
                start(ctx, new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                return false;
            }
            // on selects the priority-only filter; off sets ALL, letting every notification
            // through whatever filter was active before.
            nm.setInterruptionFilter(on ? NotificationManager.INTERRUPTION_FILTER_PRIORITY
                                        : NotificationManager.INTERRUPTION_FILTER_ALL);
            return true;
        } catch (Exception e) { return false; }
    }

    /** Send an SMS in the background (granted SEND_SMS). Digits + body only. */
    public static boolean sendSms(Context ctx, String number, String body) {
        try {
            if (ctx.checkSelfPermission(android.Manifest.permission.SEND_SMS) != android.content.pm.PackageManager.PERMISSION_GRANTED)
                return false;
            SmsManager sm = SmsManager.getDefault();
            if (sm == null) return false;
            // The same stripping as call(): only digits and plus reach SmsManager.
            String digits = number.replaceAll("[^0-9+]", "");
            // No sent or delivery PendingIntents are passed, so true only means the message was
            // handed to SmsManager, not that it arrived.
            sm.sendTextMessage(digits, null, body, null, null);
            return true;
        } catch (Exception e) { return false; }
    }

    /** A geo: URI for a lat/lng to send along. */
    public static String mapsLink(double lat, double lng) {
        // E.g. 30.0444, 31.2357 gives geo:30.0444,31.2357?q=30.0444,31.2357, the same form
        // navigateGeo falls back to.
        return "geo:" + lat + "," + lng + "?q=" + lat + "," + lng;
    }

    /** Human-readable lat/lng line for a location reply. */
    public static String mapsCoords(double lat, double lng) {
        // Locale.US fixes a dot separator and ASCII digits whatever the device locale; 30.044412
        // and 31.235712 print as "30.04441, 31.23571".
        return String.format(Locale.US, "%.5f, %.5f", lat, lng);
    }

    public static void openNotificationSettings(Context ctx) {
        // The boolean from start is discarded, so the caller learns nothing if the screen did not
        // open.
        try { start(ctx, new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)); }
        catch (Exception ignored) {}
    }
}
