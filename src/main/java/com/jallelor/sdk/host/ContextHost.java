package com.jallelor.sdk.host;

import android.content.Context;

import com.jallelor.sdk.contract.KeyStore;

/**
 * Supplies an Android Context and the KeyStore exposed as the session.
 */
public interface ContextHost {
    Context getContext();

    KeyStore getSession();
}
