/*
 * Reads the secure setting that lists enabled notification listeners: flattened component names
 * ("package/class") joined by colons. Media uses it to know whether this app may see media
 * sessions.
 */
package com.evravan.anghamivoice;

/** Whether a package holds notification-listener access. */
public class NotificationAccess {

    public static boolean contains(String enabledListeners, String pkg) {
        if (enabledListeners == null || pkg == null || pkg.isEmpty()) return false;
        for (String flat : enabledListeners.split(":")) {
            if (flat.trim().startsWith(pkg + "/")) return true;
        }
        return false;
    }
}
