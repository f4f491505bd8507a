package pinning;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

/**
 * The keys a host's certificate chain must contain: SHA-256 hashes of their SubjectPublicKeyInfo, in
 * base64. The pins come from a setting: the system property "ixrerex.pinning.certificates" names the
 * certificate files (separated by the path separator) whose keys are pinned.
 */
public final class KeyPinningConfig {
    private final String host;
    private final Set<String> pins;

    public KeyPinningConfig(String host, Set<String> pins) {
        this.host = host;
        this.pins = pins;
    }

    public String getHost() {
        return host;
    }

    public Set<String> getPins() {
        return pins;
    }

    public static String pin(Certificate certificate) throws Exception {
        byte[] spki = certificate.getPublicKey().getEncoded();
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(spki));
    }

    /** The pins the setting names for the host; none when it is not set. */
    public static KeyPinningConfig fromSettings(String host) throws Exception {
        Set<String> pins = new HashSet<>();
        String files = System.getProperty("ixrerex.pinning.certificates", "");
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (String file : files.split(java.io.File.pathSeparator)) {
            if (file.isEmpty()) {
                continue;
            }
            try (InputStream in = new FileInputStream(file)) {
                for (Certificate certificate : factory.generateCertificates(in)) {
                    pins.add(pin(certificate));
                }
            }
        }
        return new KeyPinningConfig(host, pins);
    }
}
