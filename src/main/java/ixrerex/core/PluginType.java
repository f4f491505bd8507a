package ixrerex.core;

/** The SDK's plugins, each by the class the registry loads for it. */
public enum PluginType {
    EMULATOR("com.ixrerex.core.extraction.emulator.EmulatorPlugin"),
    BARCODE_NATIVE("com.ixrerex.core.extraction.barcode.vision.BarcodeVisionPlugin"),
    DOCFINDER("com.ixrerex.core.extraction.docfinder.DocFinderPlugin"),
    NFC("com.ixrerex.core.extraction.nfc.NfcPlugin"),
    DIGITAL_IDENTITY("com.ixrerex.digitalidentity.DigitalIdentityPlugin"),
    FACE("com.ixrerex.core.face.FacePlugin");

    public final String className;

    PluginType(String className) {
        this.className = className;
    }
}
