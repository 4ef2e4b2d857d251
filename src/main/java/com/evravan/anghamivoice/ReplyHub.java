/*
 * Keeps a small in-memory list of recent message senders and their notification actions, so a
 * later voice reply can go through the notification's inline-reply input. remember() adds a sender
 * or refreshes one already stored, keeping the list newest first and capped. find() looks a sender
 * up by normalised name and skips group chats. reply() fills the first free-form RemoteInput,
 * fires that action's PendingIntent and then drops the entry. The list is static and shared by the
 * whole process; most methods synchronize on the class.
 */
package com.evravan.anghamivoice;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * مخزن الردود: بنحفظ أكشنز الإشعار (خصوصاً الرد السريع) وقت وصوله،
 * عشان لما المستخدم يرد صوتياً يتبعت الرد من غير ما يفتح البرنامج.
 */
public class ReplyHub {

    /**
     * Cap on stored senders; once it is passed, the oldest entries are dropped.
     */
    private static final int MAX = 20;
    /** المدخلات الأقدم من ٣٠ دقيقة بتتنسى. */
    private static final long KEEP_MS = 30L * 60_000L;

    /**
     * One sender's latest message, its notification actions and when it arrived; group marks
     * entries that find() never returns.
     */
    private static class Entry {
        String who = "";
        String text = "";
        boolean group;
        Notification.Action[] actions;
        long at;
    }

    private static final List<Entry> entries = new ArrayList<>();
    /**
     * Set on every message remembered, from a new sender or one already stored.
     */
    private static String lastWho = "", lastText = "";

    public static synchronized void remember(String who, String text,
                                             Notification.Action[] actions, boolean group) {
        // Without a name there is nothing to match, and without actions there is nothing to reply
        // through, so such calls are ignored.
        if (who == null || who.trim().isEmpty() || actions == null || actions.length == 0) return;

        // نشيل القديم الأول، وقت الإضافة نفسها.
        long now = System.currentTimeMillis();
        // The loop runs backwards so each removal does not shift indices still to be visited.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (now - entries.get(i).at > KEEP_MS) entries.remove(i);
        }
        lastWho = who.trim();
        lastText = text == null ? "" : text;

        // لو الشخص موجود، الرسالة الجديدة بتحل محل القديمة وأكشناتها.
        for (Entry e : entries) {
            // Both names pass through Arabic.norm, so any spellings it maps to the same key count
            // as one sender.
            if (Arabic.norm(e.who).equals(Arabic.norm(who))) {
                e.text = text == null ? "" : text;
                e.actions = actions;
                e.at = now;
                e.group = group;
                // Moved to the front, so the list stays newest first and trimming drops the oldest.
                entries.remove(e);
                entries.add(0, e);
                return;
            }
        }

        Entry e = new Entry();
        e.who = who.trim();
        e.text = text == null ? "" : text;
        e.actions = actions;
        e.at = now;
        e.group = group;

        // Insert at index 0, trim from the end: with 20 stored, adding a 21st sender drops the
        // oldest one.
        entries.add(0, e);
        while (entries.size() > MAX) entries.remove(entries.size() - 1);
    }

    /**
     * Returns the first match in list order, which is the newest. Expired entries are not filtered
     * here; they remain until the next remember() call clears them.
     */
    public static synchronized Entry find(String who) {
        String key = Arabic.norm(who);
        if (key.isEmpty()) return null;
        for (Entry e : entries) {
            // رسايل الجروبات مالهاش رد.
            if (e.group) continue;
            if (Arabic.norm(e.who).equals(key)) return e;
        }
        return null;
    }

    /** يرد على الشخص ده. بيرجع true لو الرد اتبعت. */
    public static boolean reply(Context cx, String who, String text) {
        if (text == null || text.trim().isEmpty()) return false;
        Entry e = find(who);
        if (e == null) return false;

        // Walks every action and every input, stopping at the first free-form input whose send
        // succeeds.
        for (Notification.Action a : e.actions) {
            if (a == null) continue;
            RemoteInput[] ins = a.getRemoteInputs();
            if (ins == null || ins.length == 0) continue;
            for (RemoteInput in : ins) {
                if (in == null || !in.getAllowFreeFormInput()) continue;
                try {
                    Intent i = new Intent();
                    Bundle b = new Bundle();
                    // The text goes under the input's result key. addResultsToIntent then attaches
                    // results for the action's inputs to the fill-in intent that send() delivers.
                    b.putCharSequence(in.getResultKey(), text);
                    RemoteInput.addResultsToIntent(ins, i, b);
                    a.actionIntent.send(cx, 0, i);

                    synchronized (ReplyHub.class) {
                        entries.remove(e); // الرد اتبعت — ماينفعش نردّ تاني بنفس الإشعار
                    }
                    return true;
                } catch (Exception ignored) {
                    // نجرب المدخل اللي بعده
                }
            }
        }
        return false;
    }

    /** آخر رسالة وصلت بالشكل "الاسم: النص"، أو فاضي. */
    public static String lastMessage() {
        // Empty unless both a name and a text have been recorded.
        if (lastWho.isEmpty() || lastText.isEmpty()) return "";
        return lastWho + ": " + lastText;
    }

    /** أسماء اللي مستنيين رد. */
    public static synchronized String waitingNames() {
        // Names are joined with an Arabic comma, newest first. Expired entries are skipped but not
        // removed.
        StringBuilder sb = new StringBuilder();
        long now = System.currentTimeMillis();
        for (Entry e : entries) {
            if (now - e.at > KEEP_MS) continue;
            if (sb.length() > 0) sb.append("، ");
            sb.append(e.who);
        }
        return sb.toString();
    }
}
