package app.crypto;

import java.util.Arrays;

/**
 * The card certificate as CardCertCommand decodes it: status (1), device id (2), ticket (10),
 * CA index (1), the CA-opened shell (248, the card's session RSA modulus first), the card-opened
 * envelope (176: device id, ticket, host challenge, then the card's host data) and the status word.
 */
public final class CardCertificate {
    private static final int SHELL = 14;
    private static final int ENVELOPE = SHELL + 248;

    private final byte[] data;

    private CardCertificate(byte[] data) {
        this.data = data;
    }

    /** The ticket: the card's uid, whose first 9 bytes are its ASCII serial number. */
    public byte[] getUid() {
        return Arrays.copyOfRange(data, 3, 13);
    }

    /** The card's session RSA modulus (176 bytes). */
    public byte[] getSessionKey() {
        return Arrays.copyOfRange(data, SHELL, SHELL + 176);
    }

    /** The card's host data, echoed in the PIN and session-key commands. */
    public byte[] getHostData() {
        return Arrays.copyOfRange(data, ENVELOPE + 20, ENVELOPE + 36);
    }

    /** The index of the CA key that signed the card. */
    public int getCaIndex() {
        return data[13] & 0xFF;
    }

    /** The applet version (capVer), from the device id. */
    public byte[] getCapVer() {
        return Arrays.copyOfRange(data, 1, 3);
    }

    /** A PIN is set on the card. */
    public boolean hasPin() {
        return (data[0] & 0x01) != 0;
    }

    /** The card holds a wallet. */
    public boolean hasWallet() {
        return (data[0] & 0x02) != 0;
    }

    public static final class FrameBuilder {
        public static final Factory FACTORY = new Factory();

        private byte[] data = new byte[0];

        private FrameBuilder() {
        }

        public FrameBuilder withData(byte[] data) {
            this.data = data;
            return this;
        }

        public CardCertificate build() {
            return new CardCertificate(Arrays.copyOf(data, Math.max(data.length, ENVELOPE + 176)));
        }

        public static final class Factory {
            private Factory() {
            }

            public FrameBuilder build() {
                return new FrameBuilder();
            }
        }
    }
}
