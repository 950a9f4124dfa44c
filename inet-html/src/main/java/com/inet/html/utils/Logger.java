package com.inet.html.utils;

/**
 * The logging of the HTML engine and editor. All output goes to {@link System#err}.
 * <p>
 * The levels are 0 critical, 1 error, 2 warning, 3 info and 4 debug. A message is written if its level is not above the
 * current log level; the log level -1 silences all output.
 */
public class Logger {

    /**
     * Errors and critical messages are written until another level is set.
     */
    private static int logLevel = 1;

    /**
     * Check if messages of the given level are written.
     *
     * @param level the level of a message, 0 critical ... 4 debug
     * @return true if such messages are written
     */
    public static boolean doesLog( int level ) {
        // Lower numbers are more severe, so a level passes when it is at most the current one.
        // With -1, even critical messages (0) fail this test.
        return level <= logLevel;
    }

    /**
     * Get the current log level.
     *
     * @return the level, -1 if all output is silenced
     */
    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Set the log level. Messages with a higher level are dropped.
     *
     * @param level the new level, 0 critical ... 4 debug, -1 to silence all output
     */
    public static void setLogLevel( int level ) {
        // There is no range check and any int is stored: 10 acts like 4, and -5 acts like -1. The
        // field is static and shared by all callers, with no synchronization.
        logLevel = level;
    }

    /**
     * Write a debug message (level 4).
     *
     * @param msg the message
     */
    public static void debug( String msg ) {
        log( 4, msg );
    }

    /**
     * Write an info message (level 3).
     *
     * @param msg the message
     */
    public static void info( String msg ) {
        log( 3, msg );
    }

    /**
     * Write a warning (level 2).
     *
     * @param msg the message
     */
    public static void warning( String msg ) {
        log( 2, msg );
    }

    /**
     * Write a warning (level 2) with the stack trace of the throwable.
     *
     * @param th the cause of the warning
     */
    public static void warning( Throwable th ) {
        log( 2, th );
    }

    /**
     * Write an error message (level 1).
     *
     * @param msg the message
     */
    public static void error( String msg ) {
        log( 1, msg );
    }

    /**
     * Write an error (level 1) with the stack trace of the throwable.
     *
     * @param th the error
     */
    public static void error( Throwable th ) {
        log( 1, th );
    }

    /**
     * Write a critical message (level 0).
     *
     * @param msg the message
     */
    public static void critical( String msg ) {
        log( 0, msg );
    }

    /**
     * Write a critical error (level 0) with the stack trace of the throwable.
     *
     * @param th the error
     */
    public static void critical( Throwable th ) {
        log( 0, th );
    }

    private static void log( int level, String msg ) {
        if( doesLog( level ) ) {
            // A null message is printed as "null".
            System.err.println( msg );
        }
    }

    private static void log( int level, Throwable th ) {
        if( doesLog( level ) ) {
            // th is dereferenced only when the level passes, so a null throwable fails only at
            // levels that are written.
            th.printStackTrace( System.err );
        }
    }
}
