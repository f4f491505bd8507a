package com.jallelor.sdk.contract;

import com.jallelor.sdk.crypto.PublicKey;
import com.jallelor.sdk.crypto.SecurityLevel;

/** The device key a session signs with. */
public interface KeyStore extends DataSigner {
    SecurityLevel getSecurityLevel();

    PublicKey getPublicKey();
}
