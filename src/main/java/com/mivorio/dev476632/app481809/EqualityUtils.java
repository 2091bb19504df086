/*
 * Null-safe equality: two nulls match, and a null never equals a non-null.
 */
package com.mivorio.dev476632.app481809;

final class EqualityUtils {
    private EqualityUtils() {
    }

    /** Null-safe equals: two nulls are equal. */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
