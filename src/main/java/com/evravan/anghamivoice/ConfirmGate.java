/*
 * Maps an answer to YES, NO or UNCLEAR using yes and no flags the caller has already worked out. A
 * null or blank text gives UNCLEAR even when yes is true.
 */
package com.evravan.anghamivoice;

/**
 * Decides whether an answer is a "yes" or a "no" for the confirm step.
 */
public class ConfirmGate {

    public static final int UNCLEAR = -1;
    public static final int NO = 0;
    public static final int YES = 1;

    /**
     * Only a non-blank text counts; "yes" wins over "no". Anything else is unclear.
     */
    public static int read(String text, boolean anyHeard, boolean yes, boolean no) {
        if (text != null && !text.trim().isEmpty()) {
            if (yes) return YES;
            if (no) return NO;
        }
        return UNCLEAR;
    }
}
