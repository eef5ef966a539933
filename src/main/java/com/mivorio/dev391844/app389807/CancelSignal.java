/*
 * Cancel flag set by one thread and polled by others; volatile makes the change visible across
 * threads.
 */
package com.mivorio.dev391844.app389807;

public class CancelSignal implements CancelableTask {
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
