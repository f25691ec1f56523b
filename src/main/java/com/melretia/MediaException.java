package com.melretia;

/**
 * A player could not change its state.
 */
public class MediaException extends Exception {
}
