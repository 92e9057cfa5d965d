package com.google.devtools.build.android.desugar.runtime;

/**
 * Stand-in for the desugar tool's runtime helper, which compiled code calls in place of
 * Throwable's own methods: prints the stack trace.
 */
public class ThrowableExtension {

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
