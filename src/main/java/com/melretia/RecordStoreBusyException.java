package com.melretia;

/**
 * A record is missing, so its store must be reset.
 */
public class RecordStoreBusyException extends RecordStoreException {
}
