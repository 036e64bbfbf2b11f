/*
 * Null-tolerant equality: two nulls are equal, and null never equals non-null.
 */
package com.lordenia.gims.sans.net;

final class ObjectUtils {

    static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
