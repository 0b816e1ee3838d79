/*
 * Holds one compile-time debug flag, which is set to false.
 */
package com.talmerex.vrkit;

public final class Debug {
    public static final boolean DEBUG = false;
}
