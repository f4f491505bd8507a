package ixrerex.barcode_vision;

public final class BarcodeVisionConfig {
    public static final String TAG;
    public static final int[] formats;

    public static final int[] getFormats() {
        return formats;
    }

    static {
        // The tag follows the processor class name, so renaming that class changes it.
        String simpleName = BarcodeVisionProcessor.class.getSimpleName();
        TAG = simpleName;
        formats = new int[]{2048, 256};
    }

    public static final String getTag() {
        return TAG;
    }
}
