// Stand-in for the wiki server's API.
package com.atlassian.util.profiling;

import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.log4j.Logger;

/**
 * Per-thread profiling timers: push starts one, pop ends it and logs its time (debug level).
 */
public class UtilTimerStack {

    private static final Logger LOG = Logger.getLogger(UtilTimerStack.class);
    private static final ThreadLocal<Deque<Object[]>> TIMERS = new ThreadLocal<Deque<Object[]>>() {
        @Override
        protected Deque<Object[]> initialValue() {
            return new ArrayDeque<Object[]>();
        }
    };

    public static void push(String name) {
        TIMERS.get().push(new Object[]{name, System.nanoTime()});
    }

    /** Ends the innermost timer of that name (and those started inside it). */
    public static void pop(String name) {
        Deque<Object[]> timers = TIMERS.get();
        while (!timers.isEmpty()) {
            Object[] timer = timers.pop();
            if (timer[0].equals(name)) {
                LOG.debug(name + ": " + (System.nanoTime() - (Long) timer[1]) / 1000000 + "ms");
                return;
            }
        }
    }
}
