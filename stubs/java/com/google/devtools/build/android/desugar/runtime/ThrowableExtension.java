/*
 * Stand-in for desugar's runtime class ThrowableExtension (Android build tools), because no registry
 * serves it. The app calls only printStackTrace(Throwable): it prints the stack trace, suppressed
 * exceptions included, as Throwable.printStackTrace does.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
