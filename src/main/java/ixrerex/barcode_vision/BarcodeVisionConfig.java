/*
 * Static barcode scanning settings: a log tag taken from BarcodeVisionProcessor's simple class
 * name, and the ML Kit formats to detect, PDF417 and QR code.
 */
package ixrerex.barcode_vision;

import com.google.mlkit.vision.barcode.common.Barcode;

public final class BarcodeVisionConfig {
    public static final String TAG;
    public static final int[] formats;

    /**
     * Returns the shared array itself, so a write by any caller changes the formats every other
     * caller sees.
     */
    public static final int[] getFormats() {
        return formats;
    }

    static {
        TAG = BarcodeVisionProcessor.class.getSimpleName();
        formats = new int[]{Barcode.FORMAT_PDF417, Barcode.FORMAT_QR_CODE};
    }

    public static final String getTag() {
        return TAG;
    }
}
