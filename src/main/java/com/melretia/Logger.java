package com.melretia;

/**
 * Record stores.
 */
public final class Logger {
    public static void deleteStore(String name) {
    }
}
