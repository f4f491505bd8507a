package ixrerex.core;

import java.io.InputStream;
import java.io.OutputStream;

// Define the encryption provider interface.
public interface EncryptionProvider {

    /**
     * Wrap the given output stream.
     *
     * @param outputStream
     *            output stream to wrap
     * @param suppliedKeyIndex
     *            supplied key index
     * @param imageEncryptionKey
     *            image encryption key
     * @return wrapped output stream
     */
    OutputStream wrapOutputStream(OutputStream outputStream, int suppliedKeyIndex, String imageEncryptionKey)
            throws Exception;

    /**
     * Read an encrypted input stream as a String
     *
     * @param inputStream
     *            encrypted input stream
     */
    String readPayload(InputStream inputStream) throws ScanException, ErrorCodeException;

    /**
     * Clear encryption keys.
     */
    void clearKeys();
}
