/*
 * Machine-readable zone document formats; allValues returns a new array in declaration order on
 * each call.
 */
package ixrerex.core;

public enum MrzFormat {
    Unknown,
    MRP,
    MRV_A,
    MRV_B,
    TD1,
    TD2,
    CNIS;

    public static final MrzFormat[] allValues() {
        return new MrzFormat[]{Unknown, MRP, MRV_A, MRV_B, TD1, TD2, CNIS};
    }
}
