/*
 * Kinds of verification; allValues returns a new array of all four in declaration order on each
 * call.
 */
package ixrerex.core;

public enum VerificationType {
    JALLELOR_STANDARD,
    JALLELOR_PREMIUM,
    IXREREX_STANDARD,
    IXREREX_LIVENESS;

    public static final VerificationType[] allValues() {
        return new VerificationType[]{JALLELOR_STANDARD, JALLELOR_PREMIUM, IXREREX_STANDARD, IXREREX_LIVENESS};
    }
}
