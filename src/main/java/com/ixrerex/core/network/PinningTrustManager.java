/*
 * The platform's trust manager checks the chain first, and checkServerTrusted then accepts it only
 * if some certificate's pin is in the pin set. Client checks and accepted issuers are passed
 * straight to the platform. The host name only goes into the refusal message, and both it and the
 * pins can be replaced for later checks.
 */
package com.ixrerex.core.network;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import pinning.KeyPinningConfig;

/**
 * Trusts a server only when the platform trusts its chain and the chain holds a pinned key; with no pins
 * every server is refused.
 */
public class PinningTrustManager implements TrustManagerInterface {
    private final X509TrustManager platform;
    private String hostname;
    private KeyPinningConfig keyPinning;

    public PinningTrustManager(String hostname, KeyPinningConfig keyPinning) throws Exception {
        // A null KeyStore makes the factory use the platform's default trust store.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509TrustManager found = null;
        // Keeps the last X509TrustManager the factory returns.
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                found = (X509TrustManager) trustManager;
            }
        }
        this.platform = found;
        this.hostname = hostname;
        this.keyPinning = keyPinning;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platform.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Throws if the platform does not accept the chain, so pins are only looked at for a chain
        // the platform accepts.
        platform.checkServerTrusted(chain, authType);
        // Any certificate in the chain may match, whether the server's own or an issuer's.
        for (X509Certificate certificate : chain) {
            try {
                if (keyPinning.getPins().contains(KeyPinningConfig.pin(certificate))) {
                    return;
                }
            } catch (Exception e) {
                // A failure computing a pin refuses the chain instead of skipping that
                // certificate.
                throw new CertificateException(e);
            }
        }
        // Reached when no certificate matches, and always when the pin set is empty.
        throw new CertificateException("No pinned key in the certificate chain of " + hostname);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platform.getAcceptedIssuers();
    }

    @Override
    public void setHostname(String hostname) {
        // Only changes the name in the refusal message.
        this.hostname = hostname;
    }

    @Override
    public void setKeyPinning(KeyPinningConfig keyPinning) {
        // Later checks use the new pins; checks already running keep the old ones.
        this.keyPinning = keyPinning;
    }

    @Override
    public String getHostname() {
        return hostname;
    }

    @Override
    public KeyPinningConfig getKeyPinning() {
        return keyPinning;
    }
}
