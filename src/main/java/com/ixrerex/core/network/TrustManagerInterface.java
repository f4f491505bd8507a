/*
 * Extends X509TrustManager with accessors for a hostname and a KeyPinningConfig, so one object
 * holds both alongside certificate checks.
 */
package com.ixrerex.core.network;

import javax.net.ssl.X509TrustManager;

import pinning.KeyPinningConfig;

public interface TrustManagerInterface extends X509TrustManager {

    void setHostname(String hostname);

    void setKeyPinning(KeyPinningConfig keyPinning);

    String getHostname();

    KeyPinningConfig getKeyPinning();

}
