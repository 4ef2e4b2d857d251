/*
 * Turns the two setup checks into one of four state codes and answers which features each state
 * allows. missing() produces the code, and the predicates compare against it by equality.
 */
package com.evravan.anghamivoice;

/**
 * حالة التجهيز: إيه الناقص من النموذج وإذن الإشعارات، وإيه اللي
 * ينفع يشتغل في كل حالة.
 */
public class SetupGate {

    public static final int OK = 0;
    /** النموذج ناقص. */
    public static final int NEED_MODEL = 1;

    /** إذن الإشعارات ناقص. */
    public static final int NEED_NOTIF = 2;
    public static final int NEED_BOTH = 3;

    /** يرجع اللي لسه ناقص. */
    public static int missing(boolean hasModel, boolean hasNotif) {
        // Both-present and both-missing are tested first, so the single-missing branches below
        // need only check hasModel.
        if (hasModel && hasNotif) return OK;
        if (!hasModel && !hasNotif) return NEED_BOTH;
        if (!hasModel) return NEED_MODEL;
        return NEED_NOTIF;
    }

    /** الاستماع محتاج النموذج. */
    public static boolean canListen(int state) {
        // True for OK and NEED_NOTIF: listening needs only the model.
        return state != NEED_MODEL && state != NEED_BOTH;
    }

    /** التحكم في الميديا محتاج إذن الإشعارات. */
    public static boolean canControlMedia(int state) {
        // True for OK and NEED_MODEL: media control needs only notification access.
        return state != NEED_NOTIF && state != NEED_BOTH;
    }

    /**
     * True exactly when canListen is false.
     */
    public static boolean needsModel(int state) {
        return state == NEED_MODEL || state == NEED_BOTH;
    }

    /**
     * True exactly when canControlMedia is false.
     */
    public static boolean needsNotif(int state) {
        return state == NEED_NOTIF || state == NEED_BOTH;
    }
}
