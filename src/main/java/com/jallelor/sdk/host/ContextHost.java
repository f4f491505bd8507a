package com.jallelor.sdk.host;

import android.content.Context;

import com.jallelor.sdk.contract.KeyStore;

/**
 * Supplies an Android Context and the device KeyStore.
 */
public interface ContextHost {
    Context getContext();

    KeyStore getKeyStore();
}
