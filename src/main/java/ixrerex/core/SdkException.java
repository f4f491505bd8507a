package ixrerex.core;

// Define the SdkException class with an error message or exception.
public class SdkException extends Exception {

    /**
     * Create a new exception.
     *
     * @param errorMessage
     *            exception error message
     */
    public SdkException(String errorMessage) {
        super(errorMessage);
    }

    /**
     * Create a new exception.
     *
     * @param exception
     *            exception causing this
     */
    public SdkException(Exception exception) {
        // The detail message becomes the cause's toString(), or null when the cause is null.
        super(exception);
    }
}
