/*
 * Tracks which input device a recording was last routed to, and tries to move the phone's audio
 * from Bluetooth SCO call routing back to normal media routing. stopSco runs the reset steps in a
 * fixed order and stores each step's outcome in shared static flags and a text trace. stepsArabic
 * and describe later turn those flags, the current outputs and the last noted route into a
 * localized status line. All state is static and volatile, so other threads see each new value,
 * but the flags are written one at a time and not as a single atomic update.
 */
package com.evravan.anghamivoice;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

public class AudioRoute {

    /**
     * Results of the last stopSco run: modeOk, clearOk and scoOk are each true when reading the
     * state back after that step showed the wanted value; resetDone is true only when all three
     * are; inCall marks a run that was skipped because a call held the mode.
     */
    private static volatile boolean modeOk, clearOk, scoOk, resetDone, inCall;
    private static volatile String lastSteps = "";

    /**
     * Type, product name and wall-clock time of the last device passed to noteRouted; a type of
     * zero means nothing has been noted yet.
     */
    private static volatile int routedType;
    private static volatile String routedName = "";
    private static volatile long routedAt;

    public static void noteRouted(AudioDeviceInfo d) {
        if (d == null) return;
        routedType = d.getType();
        routedName = String.valueOf(d.getProductName());
        routedAt = System.currentTimeMillis();
    }

    /**
     * A noted route stays fresh for two minutes: 119999 ms after noteRouted this is true, and at
     * 120000 ms it is false. A zero type also makes it false, so it is false before any route has
     * been noted.
     */
    public static boolean routedFresh() {
        return routedType != 0 && System.currentTimeMillis() - routedAt < 120_000L;
    }
    public static String routedName() { return routedName; }
    public static boolean routedBluetooth() { return routedType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO; }

    public static String lastSteps() { return lastSteps; }
    public static boolean resetOk() { return resetDone; }

    /**
     * Returns the first built-in microphone among the inputs, or null when there is none, when
     * there is no AudioManager, or when any error occurs.
     */
    public static AudioDeviceInfo phoneMic(Context ctx) {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return null;
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) return d;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    public static void stopSco(Context ctx) {
        StringBuilder steps = new StringBuilder();
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) { lastSteps = "no AudioManager"; return; }

            // During a cellular call the mode is left alone and nothing is reset; the step flags
            // keep their earlier values, and stepsArabic reports the call instead.
            if (am.getMode() == AudioManager.MODE_IN_CALL) {
                inCall = true;
                lastSteps = "in call";
                return;
            }
            inCall = false;

            // Each step is checked by reading the state back rather than trusting the call, and
            // the before and after mode values are written into the trace.
            int before = am.getMode();
            am.setMode(AudioManager.MODE_NORMAL);
            modeOk = am.getMode() == AudioManager.MODE_NORMAL;
            steps.append("setMode(NORMAL) ").append(before).append("->").append(am.getMode());

            // Starts as true so that on API levels below 31, which lack the communication-device
            // calls, this step does not fail the reset.
            clearOk = true;
            if (Build.VERSION.SDK_INT >= 31) {
                AudioDeviceInfo before2 = am.getCommunicationDevice();
                String bstType = before2 == null ? "null" : String.valueOf(before2.getType());
                am.clearCommunicationDevice();
                AudioDeviceInfo after2 = am.getCommunicationDevice();
                clearOk = after2 == null;
                steps.append(" · clearCommunicationDevice() (")
                        .append(bstType).append("->")
                        .append(after2 == null ? "null" : String.valueOf(after2.getType()))
                        .append(")");
            }

            // Both stopBluetoothSco and setBluetoothScoOn(false) are called; success is judged
            // only by isBluetoothScoOn reading false afterwards.
            boolean wasSco = am.isBluetoothScoOn();
            am.stopBluetoothSco();
            am.setBluetoothScoOn(false);
            scoOk = !am.isBluetoothScoOn();
            steps.append(" · sco ").append(wasSco).append("->")
                    .append(am.isBluetoothScoOn());

            resetDone = modeOk && scoOk && clearOk;
        } catch (Throwable t) {
            // Any exception marks the reset as failed and adds its simple class name to the trace;
            // flags already set in this run keep their values, and the partial trace is still
            // stored below.
            resetDone = false;
            steps.append(" · error ").append(t.getClass().getSimpleName());
        }
        // The trace is published in one write at the end, so a reader sees either the previous
        // trace or this run's complete one.
        lastSteps = steps.toString();
    }

    public static boolean scoAvailable(Context ctx) {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            return am != null && am.isBluetoothScoAvailableOffCall();
        } catch (Throwable ignored) { return false; }
    }

    /**
     * True if any output is Bluetooth A2DP, SCO or an LE headset; this only shows that such a
     * device is connected, not that audio is playing through it.
     */
    public static boolean bluetoothOut(Context ctx) {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return false;
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || t == AudioDeviceInfo.TYPE_BLE_HEADSET) return true;
            }
            return false;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Ignores ctx and answers only from the last noted route, without checking whether that route
     * is still fresh.
     */
    public static boolean bluetoothMic(Context ctx) {
        return routedBluetooth();
    }

    /**
     * Checks run in this order: a skipped in-call run wins, then an empty trace (no run yet);
     * otherwise it gives one label per step result, followed by the current route from describe.
     */
    public static String stepsArabic(Context ctx) {
        if (inCall) return ctx.getString(R.string.audio_steps_call);
        if (lastSteps == null || lastSteps.isEmpty()) return ctx.getString(R.string.audio_steps_none);
        return ctx.getString(modeOk ? R.string.audio_step_mode : R.string.audio_step_mode_no)
                + " · "
                + ctx.getString(clearOk ? R.string.audio_step_clear : R.string.audio_step_clear_no)
                + " · "
                + ctx.getString(scoOk ? R.string.audio_step_sco : R.string.audio_step_sco_no)
                + " · "
                + describe(ctx);
    }

    public static String describe(Context ctx) {
        String out = ctx.getString(bluetoothOut(ctx) ? R.string.route_out_bt : R.string.route_out_phone);
        // With no fresh route, the mic part depends only on Diag.googleUsed; otherwise the noted
        // type selects the phone mic, the Bluetooth SCO mic or another mic.
        if (!routedFresh()) {
            boolean google = Diag.googleUsed();
            return out + " · " + ctx.getString(
                    google ? R.string.diag_mic_google : R.string.route_mic_unknown);
        }
        String mic = routedType == AudioDeviceInfo.TYPE_BUILTIN_MIC
                ? ctx.getString(R.string.route_mic_phone)
                : routedType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                ? ctx.getString(R.string.route_mic_bt)
                : ctx.getString(R.string.route_mic_other);
        return out + " · " + mic;
    }
}
