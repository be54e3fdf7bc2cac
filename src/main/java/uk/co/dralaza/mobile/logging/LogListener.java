package uk.co.dralaza.mobile.logging;

/**
 * Listener for log events.
 */
public interface LogListener {

    /**
     * Called once per log event with the message, its throwable and a level.
     */
    void log(String string, Throwable error, int level);

}
