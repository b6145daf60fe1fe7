/*
 * Null-tolerant text checks: emptiness (optionally ignoring whitespace), content equality and
 * substring search.
 */
package com.telvovia.commonlib.utils;

public final class TextUtils {

    private TextUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return (text == null) || (text.length() == 0);
    }

    /**
     * With trim, text made only of whitespace counts as empty.
     */
    public static boolean isEmpty(CharSequence text, boolean trim) {
        // The trim branch runs only for non-null, non-empty text, so toString is never called on
        // null. "  " is empty with trim and not empty without it.
        return isEmpty(text) || (trim && text.toString().trim().isEmpty());
    }

    /**
     * Two nulls are equal; otherwise the characters are compared.
     */
    public static boolean equals(CharSequence a, CharSequence b) {
        // The reference check answers both-null and identical objects without reading any
        // characters.
        if (a == b) {
            return true;
        }
        // Differing lengths decide inequality before any conversion to a String.
        if ((a == null) || (b == null) || (a.length() != b.length())) {
            return false;
        }
        return a.toString().contentEquals(b);
    }

    public static boolean contains(String text, String part) {
        // A null on either side gives false rather than an exception.
        return (text != null) && (part != null) && text.contains(part);
    }
}
