package com.inprise.vbroker.util;

/**
 * Log levels, from the most to the least severe.
 */
public final class VBLogLevel {

    /**
     * A lower number means a more severe level; SecurityLogger maps DEBUG and unknown values to
     * FINE.
     */
    public static final int ERR = 1;

    public static final int WARN = 2;

    public static final int INFO = 3;

    public static final int DEBUG = 4;

    private VBLogLevel() {
    }
}
