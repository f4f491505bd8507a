package com.ixrerex.core.model;

/**
 * Receives the updates, then the result or the error, of a running task. Callbacks annotated with
 * {@link InvokeOnUiThread} are called on the main thread.
 */
public interface SubscriberWithUpdate<U, R> {
    void onUpdate(U update);

    void onResult(R result);

    void onError(Throwable error);
}
