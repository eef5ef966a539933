/*
 * Cancellation contract polled by loops such as AudioCacheMap.load and save.
 */
package com.mivorio.dev391844.app389807;

public interface CancelableTask {
    void cancel();

    boolean isCancelled();
}
