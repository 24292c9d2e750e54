/*
 * Sends log lines to one process-wide consumer; each message gets the current date in brackets,
 * and nothing is logged until a non-null consumer is set.
 */
package dbt.cryptomanager.core.log;

import java.util.Date;
import java.util.function.Consumer;

/**
 * The type Logging point.
 */
public class LoggingPoint {
    private static Consumer<String> action;
    private static boolean isInit = false;

    public static void setLogAction(Consumer<String> logAction) {
        // Passing null switches logging off again.
        isInit = logAction != null;
        action = logAction;
    }

    public static void log(String message) {
        if (isInit) {
            action.accept("[" + new Date() + "] " + message);
        }
    }
}
