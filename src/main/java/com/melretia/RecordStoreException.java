package com.melretia;

/**
 * A record store could not be read or written.
 */
public class RecordStoreException extends RuntimeException {
}
