/*
 * Defines the calls every sound player answers; start and stop may fail with MediaException, while
 * close throws no checked exception.
 */
package com.melretia;

/**
 * A sound player: 300 prefetched (ready), 400 started.
 */
public abstract class Player {
    public abstract Object getControl(String type);
    public abstract int getState();
    public abstract void setLoopCount(int count);
    public abstract void start() throws MediaException;
    public abstract void stop() throws MediaException;
    public abstract void close();
}
