package com.jallelor.sdk.contract;

/** Signs data with the device key. */
public interface DataSigner {
    byte[] sign(byte[] data);
}
