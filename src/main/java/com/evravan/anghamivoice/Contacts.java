/*
 * Loads name and number rows from the device address book and hands them to ContactMatch.best. It
 * also turns a stored phone number into the digits-only form used in wa.me links.
 */
package com.evravan.anghamivoice;

import android.content.Context;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class Contacts {

    /**
     * Reads the address book in one query and hands the matching to the pure-Java resolver.
     */
    public static ContactMatch.Match resolve(Context context, String spoken) {
        List<ContactMatch.Entry> book = new ArrayList<>();
        android.content.ContentResolver cr = context.getContentResolver();
        android.database.Cursor cursor = null;
        try {
            // Each phone row is one entry, so a contact with two numbers appears twice under the
            // same name. Rows with a null name or number are dropped, and reading stops after 5000
            // rows. An exception keeps the rows read so far, and the cursor is closed in finally
            // either way.
            cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                    }, null, null, null);
            if (cursor != null) {
                int ni = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int ph = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                // Read at most 5000 rows
                int count = 0;
                while (cursor.moveToNext() && count < 5000) {
                    count++;
                    String name = cursor.getString(ni);
                    String phone = cursor.getString(ph);
                    if (name != null && phone != null) book.add(new ContactMatch.Entry(name, phone));
                }
            }
        } catch (Exception ignored) {
            // e.g. no READ_CONTACTS — match against whatever was read
        } finally {
            if (cursor != null) cursor.close();
        }
        return ContactMatch.best(spoken, book);
    }

    /** Normalises a phone number for wa.me — country part must not have a leading zero */
    public static String toWaNumber(String phone) {
        // Keeps only digits and drops a leading "00". A number already starting with "20" is
        // returned as is, and a single leading zero is replaced by "20": "0100 123" gives
        // "20100123".
        String n = phone.replaceAll("[^0-9]", "");
        if (n.startsWith("00")) n = n.substring(2);
        if (n.startsWith("20")) return n;
        if (n.startsWith("0")) return "20" + n.substring(1);
        return n; // already a full international number
    }
}
