/*
 * The app's notification listener. The maps app's navigation notification feeds NavInfo, and its
 * removal clears it. Any other notification with an action that takes free-form inline input is
 * handed to ReplyHub with its sender, text and actions, so a spoken reply can go through it. Its
 * component is also what Media names to reach the active media sessions.
 */
package com.evravan.anghamivoice;

import android.app.Notification;
import android.app.RemoteInput;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/** Feeds NavInfo and ReplyHub from posted notifications. */
public class NotifyReader extends NotificationListenerService {

    static final String MAPS = "com.google.android.apps.maps";

    @Override public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null || sbn.getNotification() == null) return;
        Notification n = sbn.getNotification();
        Bundle x = n.extras == null ? new Bundle() : n.extras;
        String title = text(x.getCharSequence(Notification.EXTRA_TITLE));
        String body = text(x.getCharSequence(Notification.EXTRA_TEXT));
        if (MAPS.equals(sbn.getPackageName())) {
            NavInfo.set(title.isEmpty() || body.isEmpty() ? title + body : title + " — " + body);
            return;
        }
        if (!canReply(n.actions)) return;
        ReplyHub.remember(title, body, n.actions,
                x.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, false));
    }

    @Override public void onNotificationRemoved(StatusBarNotification sbn) {
        if (sbn != null && MAPS.equals(sbn.getPackageName())) NavInfo.clear();
    }

    private static boolean canReply(Notification.Action[] actions) {
        if (actions == null) return false;
        for (Notification.Action a : actions) {
            if (a == null || a.getRemoteInputs() == null) continue;
            for (RemoteInput in : a.getRemoteInputs()) if (in != null && in.getAllowFreeFormInput()) return true;
        }
        return false;
    }

    private static String text(CharSequence s) { return s == null ? "" : s.toString().trim(); }
}
