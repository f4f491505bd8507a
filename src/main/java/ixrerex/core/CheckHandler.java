package ixrerex.core;

/** Receives the result of a check (no member of it is called in this tree). */
public interface CheckHandler<T> {
}
