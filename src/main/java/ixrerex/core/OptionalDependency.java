/*
 * Each constant pairs a library with the fully qualified name of one class it contains, which code
 * can look up to tell whether the library is present. allValues builds a new array in declaration
 * order on each call.
 */
package ixrerex.core;

// Optional libraries, each identified by one of its class names.
public enum OptionalDependency {

    BOUNCYCASTLE("org.bouncycastle.asn1.DERSequence"),

    DATADOG("com.datadog.android.Datadog"),

    JALLELOR("com.jallelor.sdk.JalleLor"),

    JMRTD("org.jmrtd.PassportService"),

    SCUBA("net.sf.scuba.smartcards.CardServiceException");

    public final String className;

    OptionalDependency(String className) {
        this.className = className;
    }

    public static final OptionalDependency[] allValues() {
        return new OptionalDependency[]{BOUNCYCASTLE, DATADOG, JALLELOR, JMRTD, SCUBA};
    }

    public final String getClassName() {
        return this.className;
    }
}
