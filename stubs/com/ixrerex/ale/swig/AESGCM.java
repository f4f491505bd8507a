// Stand-in for the SDK's native AES-GCM engine (SWIG wrapper com.ixrerex.ale.swig.AESGCM): hands on to
// BouncyCastle's streaming GCM. Mode 0 decrypts (the 16-byte tag ends the input), 1 encrypts. Output that
// does not fit the caller's array waits for the next call.
package com.ixrerex.ale.swig;

import java.io.ByteArrayOutputStream;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public class AESGCM {
    private byte[] key;
    private byte[] iv;
    private int mode;
    private GCMModeCipher cipher;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public void setKey(byte[] key) {
        this.key = key.clone();
    }

    public void setIV(byte[] iv) {
        this.iv = iv.clone();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void init() {
        cipher = GCMBlockCipher.newInstance(AESEngine.newInstance());
        cipher.init(mode != 0, new AEADParameters(new KeyParameter(key), 128, iv));
        pending.reset();
    }

    public int update(byte[] input, int length, byte[] output, int offset) {
        byte[] out = new byte[cipher.getUpdateOutputSize(length)];
        pending.write(out, 0, cipher.processBytes(input, 0, length, out, 0));
        return drain(output, offset);
    }

    /** Ends the stream; throws IllegalStateException when the tag does not match. */
    public int finish(byte[] output, int offset) {
        byte[] out = new byte[cipher.getOutputSize(0)];
        try {
            pending.write(out, 0, cipher.doFinal(out, 0));
        } catch (InvalidCipherTextException e) {
            throw new IllegalStateException("AES-GCM tag mismatch", e);
        }
        return drain(output, offset);
    }

    private int drain(byte[] output, int offset) {
        byte[] bytes = pending.toByteArray();
        int count = Math.min(bytes.length, output.length - offset);
        System.arraycopy(bytes, 0, output, offset, count);
        pending.reset();
        pending.write(bytes, count, bytes.length - count);
        return count;
    }
}
