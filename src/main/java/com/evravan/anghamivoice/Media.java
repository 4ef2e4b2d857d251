/*
 * Drives whichever media player is active and adjusts the music volume through the platform media
 * session and audio services. controller() lists active sessions through the app's
 * notification-listener component, preferring one that is playing, and every verb fetches a fresh
 * controller. The *Result verbs return OK, NO_SESSION, NOT_SUPPORTED or FAILED after checking the
 * session's advertised action bits, while the boolean verbs skip that check. The volume helpers
 * act on STREAM_MUSIC and judge success by reading the volume back.
 */
package com.evravan.anghamivoice;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.provider.Settings;

import java.util.List;

// Player control with a real success report.
// OK means the OS accepted the command; it does not claim the player obeyed.
// The *Result verbs pre-check the session's advertised action bits; controller() prefers
// the session that is currently playing over the first one listed.
public class Media {

    public static final int OK = 0;            // the OS accepted the command
    public static final int NO_SESSION = 1;    // nothing to control (or crashed reading one)
    public static final int NOT_SUPPORTED = 2; // session exists but never advertised this action
    public static final int FAILED = 3;        // request threw; player state unknown

    public static boolean granted(Context c) {
        // Reads the secure setting that lists enabled notification listeners and passes it to
        // NotificationAccess.contains with this package name; any exception counts as not granted.
        try {
            return NotificationAccess.contains(Settings.Secure.getString(
                    c.getContentResolver(), "enabled_notification_listeners"),
                    c.getPackageName());
        } catch (final Exception ignored) { return false; }
    }

    /**
     * Example: for [paused A, playing B] it returns B; for [paused A, stopped C] it returns A, the
     * first usable entry. An empty list gives null. Without listener access getActiveSessions
     * throws, so this also returns null, and callers report NO_SESSION or false.
     */
    private static MediaController controller(final Context c) {
        try {
            final MediaSessionManager msm = (MediaSessionManager) c.getSystemService(
                    Context.MEDIA_SESSION_SERVICE);
            if (msm == null) return null;
            List<MediaController> list = msm.getActiveSessions(
                    new ComponentName(c, NotifyReader.class));
            if (list == null) return null;
            MediaController fallback = null;
            for (final MediaController ctl : list) {
                // Null entries are skipped so they can never become the fallback.
                if (ctl == null) continue;
                final PlaybackState ps = ctl.getPlaybackState();
                if (ps != null && ps.getState() == PlaybackState.STATE_PLAYING) return ctl;
                if (fallback == null) fallback = ctl;
            }
            return fallback;
        } catch (final Exception e) { return null; }
    }

    /**
     * Plain bitmask test; a session with no PlaybackState counts as unsupported, so the *Result
     * verbs return NOT_SUPPORTED for it.
     */
    private static boolean supports(final MediaController ctl, final long action) {
        try {
            final PlaybackState ps = ctl.getPlaybackState();
            if (ps == null) return false;
            return (ps.getActions() & action) != 0;
        } catch (final Exception e) { return false; }
    }

    public static int pauseResult(final Context c) {
        final MediaController ctl = controller(c);
        // NO_SESSION covers both a missing controller and a controller without transport controls.
        if (ctl == null || ctl.getTransportControls() == null) return NO_SESSION;
        if (!supports(ctl, PlaybackState.ACTION_PAUSE)) return NOT_SUPPORTED;
        // OK only means the call did not throw.
        try { ctl.getTransportControls().pause(); return OK; }
        catch (final Exception e) { return FAILED; }
    }

    public static int nextResult(final Context c) {
        final MediaController ctl = controller(c);
        if (ctl == null || ctl.getTransportControls() == null) return NO_SESSION;
        if (!supports(ctl, PlaybackState.ACTION_SKIP_TO_NEXT)) return NOT_SUPPORTED;
        try { ctl.getTransportControls().skipToNext(); return OK; }
        catch (final Exception e) { return FAILED; }
    }

    // --- media transport -------------------------------------------------

    public static boolean pause(final Context c) {
        // Unlike pauseResult this does no action-bit check, so it returns true even for a session
        // that never advertised pause; play, next and previous follow the same pattern.
        final MediaController ctl = controller(c);
        if (ctl == null || ctl.getTransportControls() == null) return false;
        try { ctl.getTransportControls().pause(); return true; }
        catch (final Exception e) { return false; }
    }

    public static boolean play(final Context c) {
        final MediaController ctl = controller(c);
        if (ctl == null || ctl.getTransportControls() == null) return false;
        try { ctl.getTransportControls().play(); return true; }
        catch (final Exception e) { return false; }
    }

    public static int playResult(final Context c) {
        final MediaController ctl = controller(c);
        if (ctl == null || ctl.getTransportControls() == null) return NO_SESSION;
        if (!supports(ctl, PlaybackState.ACTION_PLAY)) return NOT_SUPPORTED;
        try { ctl.getTransportControls().play(); return OK; }
        catch (final Exception e) { return FAILED; }
    }

    public static int prevResult(final Context c) {
        final MediaController ctl = controller(c);
        if (ctl == null || ctl.getTransportControls() == null) return NO_SESSION;
        if (!supports(ctl, PlaybackState.ACTION_SKIP_TO_PREVIOUS)) return NOT_SUPPORTED;
        try { ctl.getTransportControls().skipToPrevious(); return OK; }
        catch (final Exception e) { return FAILED; }
    }

    public static boolean next(final Context c) {
        final MediaController ctl = controller(c);
        if (ctl == null || ctl.getTransportControls() == null) return false;
        try { ctl.getTransportControls().skipToNext(); return true; }
        catch (final Exception e) { return false; }
    }

    public static boolean previous(final Context c) {
        final MediaController ctl = controller(c);
        if (ctl == null || ctl.getTransportControls() == null) return false;
        try { ctl.getTransportControls().skipToPrevious(); return true; }
        catch (final Exception e) { return false; }
    }

    // "what's playing" — metadata from the active session, or "" if we can't see it.
    // Some apps expose none.
    public static String nowPlaying(final Context c) {
        // Only the title is required. Title X with artist Y gives "X — Y", and a null or empty
        // artist gives X alone.
        final MediaController ctl = controller(c);
        if (ctl == null) return "";
        try {
            final MediaMetadata md = ctl.getMetadata();
            if (md == null) return "";
            final String t = md.getString(MediaMetadata.METADATA_KEY_TITLE);
            final String a = md.getString(MediaMetadata.METADATA_KEY_ARTIST);
            if (t == null) return "";
            return (a == null || a.isEmpty()) ? t : t + " \u2014 " + a;
        } catch (final Exception e) { return ""; }
    }

    // true => the active session is playing; false => paused/stopped/none.
    public static boolean playing(final Context c) {
        // Because controller() prefers a playing session, this is true whenever any listed session
        // reports STATE_PLAYING.
        final MediaController ctl = controller(c);
        if (ctl == null) return false;
        final PlaybackState ps = ctl.getPlaybackState();
        return ps != null && ps.getState() == PlaybackState.STATE_PLAYING;
    }

    private static AudioManager am(final Context c) {
        // May return null; every caller checks for that before use.
        return (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
    }

    // Step the STREAM_MUSIC volume slider one notch. true = it actually moved in the
    // requested direction, not "the command happened".
    public static boolean louder(final Context c) { return adjust(c, AudioManager.ADJUST_RAISE); }
    public static boolean quieter(final Context c) { return adjust(c, AudioManager.ADJUST_LOWER); }

    /**
     * ADJUST_RAISE is positive and ADJUST_LOWER is negative, which the dir > 0 test relies on. At
     * the top or bottom of the range the volume does not move, so this returns false.
     */
    private static boolean adjust(final Context c, final int dir) {
        final AudioManager am = am(c);
        if (am == null) return false;
        try {
            final int before = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir, 0); // no system UI, no tone
            final int after = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            return dir > 0 ? after > before : after < before;
        } catch (final Exception e) {
            return false;
        }
    }

    // Set to a percentage of the music-stream range. true on success. Silent: no UI, no tone.
    public static boolean setPercent(final Context c, final int pct) {
        final AudioManager am = am(c);
        if (am == null) return false;
        try {
            final int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (max <= 0) return false;
            // pct is clamped to 0..100 first. With max 15: pct 40 gives 600/100 = 6; pct 33 gives
            // 4.95, rounded to 5; pct 150 gives 15.
            final int vol = Math.round(max * Math.max(0, Math.min(100, pct)) / 100f);
            am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0); // 0 = silent
            // Success means the read-back index is within one step of the requested one.
            return Math.abs(am.getStreamVolume(AudioManager.STREAM_MUSIC) - vol) <= 1;
        } catch (final Exception e) { return false; }
    }

    // Current volume as a percentage (0..100), or -1 if unreadable.
    public static int percent(final Context c) {
        final AudioManager am = am(c);
        if (am == null) return -1;
        try {
            final int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (max <= 0) return -1;
            // Example: volume 7 of max 15 gives 700/15 ≈ 46.7, rounded to 47.
            return Math.round(am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / max);
        } catch (final Exception e) { return -1; }
    }
}
