/*
 * Logs at debug level, through a log4j logger for the given class, how many wall-clock
 * milliseconds have passed since the timer was built or last reset. A bracketed name can be set as
 * a prefix.
 */
package ch.ixdenor.commons;

import org.apache.log4j.Logger;

/**
 * Utility class for outprinting time measuration.
 *
 */
public class Timer {
    private String name = "";
    private long start;
    private final Logger logger;

    public Timer(Class className) {
        start = System.currentTimeMillis();
        this.logger = Logger.getLogger(className);
    }

    public Timer(Class className, String name) {
        this(className);
        // The prefix turns a name like "load" into "[load] ", so debug("done") after 12 ms logs
        // "[load] done 12 ms ".
        this.name = "[" + name + "] ";
    }

    public void debug(String message) {
        debug(message, Boolean.FALSE);
    }

    public void debug(String message, Boolean reset) {
        logger.debug(name + message + " " + (System.currentTimeMillis() - start)
                + " ms ");
        if (reset) {
            reset();
        }
    }

    public void reset() {
        start = System.currentTimeMillis();
    }
}
