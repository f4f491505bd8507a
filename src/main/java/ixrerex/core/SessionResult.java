/*
 * Possible outcomes of a session; allValues returns a new array in declaration order on each call.
 */
package ixrerex.core;

public enum SessionResult {
    FINISHED,
    CANCELLED,
    CREATED,
    ABORTED,
    ERROR;

    public static final SessionResult[] allValues() {
        return new SessionResult[]{FINISHED, CANCELLED, CREATED, ABORTED, ERROR};
    }
}
