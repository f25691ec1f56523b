package com.melretia;

import java.io.File;

/**
 * Record stores: one file each in the app's files folder.
 */
public final class Logger {
    public static void deleteStore(String name) {
        storeFile(name).delete();
    }

    static File storeFile(String name) {
        return new File(ResourceLoader.context.getFilesDir(), "store" + name);
    }
}
