/*
 * Duplicate-handling policies, each carrying a fixed integer code from getIntValue that does not
 * depend on declaration order.
 */
package app.model;

public enum DuplicatePolicy {
    NO_DUPLICATES(0),
    NORMAL(1),
    UNRESTRICTED(2);

    private final int intValue;

    DuplicatePolicy(int intValue) {
        this.intValue = intValue;
    }

    public final int getIntValue() {
        return this.intValue;
    }
}
