package com.nortavel.songs.bryou;

/**
 * Object helpers.
 */
final class ObjectUtils {

    private ObjectUtils() {
    }

    /** True when both are null or the first equals the second. */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
