/*
 * Cancellation contract: cancel asks for a stop, and isCancelled tells whether that was asked.
 */
package com.mivorio.dev476632.app481809;

/** A long-running task that can be asked to stop. */
public interface Cancelable {
    void cancel();

    boolean isCancelled();
}
