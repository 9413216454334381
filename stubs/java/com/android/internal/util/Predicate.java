/*
 * Stand-in for the device's hidden interface com.android.internal.util.Predicate, which ACRA 4.9.2 calls
 * and SDK 35 no longer has: a test on one value.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
