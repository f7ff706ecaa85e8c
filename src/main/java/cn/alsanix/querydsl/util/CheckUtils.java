/*
 * Argument guards that throw IllegalArgumentException with the caller's message when a value is
 * null, empty or a condition fails, and return quietly otherwise.
 */
package cn.alsanix.querydsl.util;

import java.util.Collection;
import java.util.List;

public class CheckUtils {

    public static void checkNotNull(Object obj, String msg) {
        if (obj == null) {
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Rejects an empty list as well as null, the same test as checkNotEmpty uses for collections.
     */
    public static void checkListNotNull(List obj, String msg) {
        if (obj == null || obj.size() == 0) {
            throw new IllegalArgumentException(msg);
        }
    }

    public static void checkNotEmpty(Collection<?> coll, String msg) {
        if (coll == null || coll.isEmpty()) {
            throw new IllegalArgumentException(msg);
        }
    }

    public static void checkNotEmpty(String str, String msg) {
        // Only the length is checked, so a string of spaces passes.
        if (str == null || str.length() == 0) {
            throw new IllegalArgumentException(msg);
        }
    }

    public static void isTrueAssert(boolean bool, String msg) {
        if (!bool) {
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * The opposite of isTrueAssert: it throws when the condition holds.
     */
    public static void isFalseAssert(boolean bool, String msg) {
        if (bool) {
            throw new IllegalArgumentException(msg);
        }
    }

}
