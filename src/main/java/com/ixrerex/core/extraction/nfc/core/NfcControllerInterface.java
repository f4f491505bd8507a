/*
 * Declares the NFC reader controller: start and stop bind it to an Activity, a subscriber receives
 * ReaderStatus updates, and an MrzKey access spec plus a certificate model configure the read,
 * while hasNfcFeature and isNfcEnabled report device support and state.
 */
package com.ixrerex.core.extraction.nfc.core;

import android.app.Activity;
import android.content.Context;

import com.ixrerex.core.model.SubscriberWithUpdate;

import ixrerex.nfc.CertificateModel;
import ixrerex.nfc.ReaderStatus;
import ixrerex.nfc.MrzKey;

public interface NfcControllerInterface {
    void start(Activity activity);
    void setSubscriber(SubscriberWithUpdate<ReaderStatus, ReaderStatus> subscriber);
    SubscriberWithUpdate<ReaderStatus, ReaderStatus> getSubscriber();
    CertificateModel getCertificateModel();
    void setCertificateModel(CertificateModel certificateModel);
    void setEnabled(boolean isEnabled);
    MrzKey getTagAccessSpec();
    void setTagAccessSpec(MrzKey tagAccessSpec);
    void stop();
    boolean hasNfcFeature(Context ctx);
    boolean isNfcEnabled(Context ctx);
}
