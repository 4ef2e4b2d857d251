/*
 * Reads an Egyptian Arabic answer to a yes/no question. Each word of the answer is compared, after
 * Arabic.norm, with short lists of yes and no words; ConfirmGate then decides when both appear.
 */
package com.evravan.anghamivoice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Yes and no words. */
public class YesNo {

    private static final Set<String> YES = new HashSet<String>(Arrays.asList(
            "اه", "ايوه", "ايوا", "ايون", "نعم", "اكيد", "طبعا", "تمام", "ماشي", "اوكي", "ok",
            "yes", "يلا", "صح", "موافق"));
    private static final Set<String> NO = new HashSet<String>(Arrays.asList(
            "لا", "لاء", "مش", "بلاش", "الغي", "كنسل", "no"));

    public static boolean isYes(String s) { return any(s, YES); }

    public static boolean isNo(String s) { return any(s, NO); }

    private static boolean any(String s, Set<String> words) {
        List<String> toks = Arabic.tokens(s);
        for (String t : toks) if (words.contains(t)) return true;
        return false;
    }
}
