/*
 * Cancelable backed by a one-way flag: once cancel is called, nothing clears it.
 */
package com.mivorio.dev476632.app481809;

/** Set from one thread, read by the worker that checks it between steps. */
public class CancellationSignal implements Cancelable {
    /**
     * volatile so a worker thread sees a cancel made on another thread without locking.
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
