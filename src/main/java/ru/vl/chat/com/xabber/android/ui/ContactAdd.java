/*
 * Holds a static helper that counts how often one string occurs in another.
 */
package ru.vl.chat.com.xabber.android.ui;

public class ContactAdd {

    /**
     * Non-overlapping occurrences of sub in str.
     */
    public static int countSubstrings(String str, String sub) {
        int count = 0;
        // Each search resumes after the previous match: "aaaa" with "aa" finds indexes 0 and 2,
        // giving 2.
        for (int i = str.indexOf(sub); i >= 0; i = str.indexOf(sub, i + sub.length()))
            count++;
        return count;
    }
}
