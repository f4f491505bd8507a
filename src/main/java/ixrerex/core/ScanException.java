package ixrerex.core;

// Define the ScanException class with an error message.
public class ScanException extends SdkException {

    /**
     * Create a new exception.
     *
     * @param errorMessage
     *            exception error message
     */
    public ScanException(String errorMessage) {
        // Keeps the message only, with no cause attached.
        super(errorMessage);
    }
}
