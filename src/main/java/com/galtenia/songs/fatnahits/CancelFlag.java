package com.galtenia.songs.fatnahits;

/**
 * A {@link Cancellable} that one thread raises and another checks.
 */
public class CancelFlag implements Cancellable {
    /**
     * Volatile, so a cancel raised on one thread is seen by the checking thread.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
