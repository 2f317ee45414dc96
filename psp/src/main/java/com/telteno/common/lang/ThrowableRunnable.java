package com.telteno.common.lang;

/**
 * A runnable that may throw a checked exception of type E.
 */
@FunctionalInterface
public interface ThrowableRunnable<E extends Exception> {
    /**
     * Lets a lambda throw E without wrapping it.
     */
    void run() throws E;
}
