/*
 * Holds the maps app's latest navigation line (the arrival time and distance it shows in its
 * notification). NotifyReader sets it while navigation runs and clears it when the notification
 * goes; WakeService reads it for the arrival-time command.
 */
package com.evravan.anghamivoice;

/** The current navigation line, "" when none. */
public class NavInfo {
    private static volatile String last = "";

    public static String last() { return last; }

    static void set(String line) { last = line == null ? "" : line.trim(); }

    static void clear() { last = ""; }
}
