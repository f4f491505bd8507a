/*
 * Checks whether Google Play services and the ML Kit PDF417 barcode scanner can be used on this
 * device, reporting one of three statuses. If Play services fail and the user can resolve it, a
 * non-cancelable error dialog is shown and DIALOG_PENDING returned; the resolution result comes
 * back to the activity under requestCode.
 */
package com.ixrerex.core.extraction.barcode.vision;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.GoogleApiAvailability;

import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;

public class GoogleVision {
    public enum Status {
        OPERATIONAL,
        NOT_OPERATIONAL,
        DIALOG_PENDING
    }

    public static Status isOperational(final Activity activity, int requestCode) {
        Status status;

        try {
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();

            int checkResult = api.isGooglePlayServicesAvailable(activity);
            // A result of 0 is ConnectionResult.SUCCESS; anything else means Play services cannot
            // be used as is.
            if (checkResult != 0) {
                if (api.isUserResolvableError(checkResult)) {
                    Dialog dialog = api.getErrorDialog(activity, checkResult, requestCode);
                    // Non-cancelable, so the user must act on the dialog rather than dismiss it.
                    dialog.setCancelable(false);
                    dialog.show();
                    status = Status.DIALOG_PENDING;
                } else {
                    status = Status.NOT_OPERATIONAL;
                }

            } else {
                // Building and closing a client checks that the scanning library loads without
                // keeping a scanner open.
                BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(Barcode.FORMAT_PDF417, -1)
                        .build();

                // Create a PDF417 scanner and close it right away
                BarcodeScanning.getClient(options).close();
                status = Status.OPERATIONAL;
            }
            
        } catch (Exception e) {
            // Any exception, from the availability check or the scanner, is reported as not
            // operational.
            status = Status.NOT_OPERATIONAL;
        }
        return status;
    }
}
