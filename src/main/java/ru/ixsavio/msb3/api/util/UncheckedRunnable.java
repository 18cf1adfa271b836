/*
 * Lets code that throws checked exceptions be used as a Runnable: run calls runUnchecked and logs
 * any Exception with its stack trace instead of rethrowing it.
 */
package ru.ixsavio.msb3.api.util;

import org.slf4j.LoggerFactory;

public interface UncheckedRunnable extends Runnable {

    @Override
    default void run() {
        try {
            runUnchecked();
        } catch (Exception ex) {
            LoggerFactory.getLogger(UncheckedRunnable.class).error(ex.getMessage(), ex);
        }
    }

    void runUnchecked() throws Exception;

    static void runIgnoreException(UncheckedRunnable runnable) {
        runnable.run();
    }
}
