package ixrerex.core;

/** Receives the result of a check. */
public interface CheckHandler<T> {
    void onCheckResult(T result);
}
