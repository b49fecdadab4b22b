/*
 * Measures wall-clock milliseconds since construction or the last reset and writes them at debug
 * level with a bracketed prefix.
 */
package net.renveno.confluence.skin.core.util;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import org.apache.log4j.Logger;

public class Timer {

    private final String name;
    private final Logger logger;
    private long startTime;


    /**
     * For class Foo and name Timing the prefix is "[Foo - Timing] ". The logger is keyed to Timer
     * itself, not to className.
     */
    public Timer(Class className, String name) {
        logger = Logger.getLogger(getClass());
        this.startTime = System.currentTimeMillis();
        this.name = "[" + className.getSimpleName() + " - " + name + "] ";
    }

    public String log(String message) {
        return log(message, Boolean.FALSE);
    }

    public String log(String message, Boolean reset) {
        String result = "";
        // When no user is authenticated on this thread, nothing is logged, the reset is skipped
        // and the empty string is returned.
        if (AuthenticatedUserThreadLocal.get() != null) {

            result = (name + message + " " + (System.currentTimeMillis() - this.startTime) + " ms ");
            logger.debug(result);
            if (reset) {
                this.reset();
            }
        }
        return result;
    }

    public void reset() {
        this.startTime = System.currentTimeMillis();
    }
}
