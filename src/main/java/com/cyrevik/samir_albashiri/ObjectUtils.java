/*
 * Null-aware equality: two nulls are equal, otherwise a's equals decides.
 */
package com.cyrevik.samir_albashiri;

final class ObjectUtils {

    private ObjectUtils() {
    }

    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
