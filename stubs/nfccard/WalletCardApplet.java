// Stand-in for the hardware wallet card: the applet behind IsoDep that the NFC wallet plugin talks to.
// A plain device, but it computes every answer from the APDUs it gets: the CA-signed certificate and
// its session RSA key, the PIN and its retry limit, the AES session key and MAC chain, entropy,
// create/recover (finishing the PBKDF2 rounds the host leaves to it), BIP32 keys per blockchain slot,
// new blockchains, reset, and ECDSA signatures from the keys it derived. Errors are the status words
// the app's commands map. CardIsoDepShadow routes IsoDep.transceive for this card's tag here.
package nfccard;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.web3j.crypto.Bip32ECKeyPair;
import org.web3j.crypto.ECDSASignature;
import org.web3j.crypto.MnemonicUtils;

public final class WalletCardApplet {
    /** The CA's public modulus (hex), the caPublicKey the app is given. */
    public static final String CA_PUBLIC_KEY = "f57157685434f55dddadf48923b3f4061356f8514fc9cd84e5e5c6440f5719884e52ac1b392908af8200617a1740fccc342798b9016257add636aef501f60a96e35973433383cb37c307d020fcf622b7092ad644c55b7e45ca279f352cdc58069d492219772a07ee101f5607a769b8b7d4b393b25229ab3e14b94a005a896e64d24720a8ba17a2ec6721d23fad417d439e9a06950d0921d06e0144f89f2c49218bbac183f2702abf2b59c37b5dfa7a205bd8fd3a9cc611a11aa8e600608830ef0a267e0eddc05e0a5358e45b50b9c66d469b9599534ea8506744decca5c24b5d7f84d443edeb316302a44007951c5560c0579bee4a1d24db";
    private static final BigInteger CA_MODULUS = new BigInteger(CA_PUBLIC_KEY, 16);
    private static final BigInteger CA_PRIVATE = new BigInteger("1c908c4d400c6362013c4257c6c18c533be35e79581b0c5b565fc5de82b0eebc9320f596bbe515dc172d242b0fc68ed86ebfd9c7ee394ef7c77b3f57c78dd9573fc7f146f5b30f552938bac1cf487605074db35ef72c405aaef110be5458a3b92e24f32b005825841dac3b25527e89bf4e76ab01c43e2ba162cb40dc7f545e74e9f1a4a82cd5dabaaf1c9718f4592adcb7458b36b2962983bfbbc71ebdac54800c128847991b769ff9d2197afe6f1223a5521650dc10cbfb5ecf6f7229cdfa85ef4b2e7c7ee081a206ff6010164212874e03901569848fa959fc39da310119a02587442f59f873ee1e26ec8b61f7dd3113a660b4364c399", 16);
    private static final byte[] AID = hex("F000544E50435754");
    private static final byte[] DEVICE_ID = {0x01, 0x02};
    private static final int MAX_TRIES = 3;
    private static final int CARD_ROUNDS = 1024;
    private static final int HARDENED = 0x80000000;
    /** Blockchain slots a new wallet has: slot number, BIP44 coin path. */
    private static final int[][] SLOTS = {{0, 60}, {1, 0}, {2, 195}, {3, 200}, {4, 714}, {5, 2}, {6, 144}, {7, 194}, {8, 145}, {9, 999}, {10, 236}};
    private static final Map<String, WalletCardApplet> CARDS = new ConcurrentHashMap<>();
    private static int made;

    private final SecureRandom random = new SecureRandom();
    private final byte[] uid;
    private final BigInteger sessionModulus;
    private final BigInteger sessionPrivate;
    private final byte[] shell;
    private final Tag tag;

    private String pin;
    private int tries = MAX_TRIES;
    private byte[] seed;
    private final Map<Integer, Integer> chains = new LinkedHashMap<>();

    private byte[] hostData;
    private byte[] decryptKey;
    private byte[] macKey;
    private byte[] lastMac;
    private byte[] entropy;
    private int answersLeft = -1;

    /** A new card from the factory: no PIN, no wallet, its own serial and session RSA key. */
    public WalletCardApplet() throws GeneralSecurityException {
        uid = ("WCD" + String.format("%06d", ++made) + "\u0001").getBytes(StandardCharsets.US_ASCII);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(new RSAKeyGenParameterSpec(1408, RSAKeyGenParameterSpec.F4));
        byte[] openedShell;
        RSAPrivateKey key;
        do {
            key = (RSAPrivateKey) generator.generateKeyPair().getPrivate();
            openedShell = new byte[248];
            System.arraycopy(fixed(key.getModulus(), 176), 0, openedShell, 0, 176);
            openedShell[247] = (byte) 0xBA;
        } while (new BigInteger(1, openedShell).compareTo(CA_MODULUS) >= 0);
        sessionModulus = key.getModulus();
        sessionPrivate = key.getPrivateExponent();
        shell = fixed(new BigInteger(1, openedShell).modPow(CA_PRIVATE, CA_MODULUS), 248);
        Bundle extras = new Bundle();
        tag = Tag.createMockTag(uid, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {extras}, 0L);
        CARDS.put(hex(uid), this);
    }

    public Tag tag() {
        return tag;
    }

    /** The card whose tag this is. */
    public static WalletCardApplet on(Tag tag) {
        return CARDS.get(hex(tag.getId()));
    }

    /** The card is pulled off the reader after answering n more APDUs (-1: it stays). */
    public synchronized void loseAfter(int n) {
        answersLeft = n;
    }

    public synchronized byte[] transceive(byte[] apdu) throws IOException {
        if (answersLeft == 0) {
            throw new TagLostException("Tag was lost.");
        }
        if (answersLeft > 0) {
            answersLeft--;
        }
        try {
            return process(apdu);
        } catch (Status e) {
            return new byte[] {(byte) (e.sw >> 8), (byte) e.sw};
        } catch (GeneralSecurityException | RuntimeException e) {
            return new byte[] {0x6F, 0x00};
        }
    }

    private byte[] process(byte[] apdu) throws GeneralSecurityException {
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        if (cla == 0x00 && ins == 0xA4) {
            if (!Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + apdu[4]), AID)) {
                throw new Status(0x6A82);
            }
            hostData = decryptKey = macKey = entropy = null;
            return ok(new byte[0]);
        }
        if (cla == 0x80) {
            switch (ins) {
                case 0x60: return certificate(Arrays.copyOfRange(apdu, 7, 15));
                case 0x62: return password(rsa(apdu));
                case 0x64: return buildSessionKey(rsa(apdu));
                case 0x68: return reset(rsa(apdu));
                default: throw new Status(0x6D00);
            }
        }
        if (cla != 0x84) {
            throw new Status(0x6E00);
        }
        if (ins != 0x7A && ins != 0x7C && ins != 0x76 && ins != 0x72 && ins != 0x88 && ins != 0x7E && ins != 0x6A) {
            throw new Status(0x6D00);
        }
        byte[] body = secure(apdu);
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        switch (ins) {
            case 0x7A: {
                byte[] bytes = randomBytes(p1 == 1 ? 32 : 16);
                entropy = bytes;
                return sealed(bytes);
            }
            case 0x7C:
                if (entropy == null || body.length != 128) {
                    throw new Status(entropy == null ? 0x6985 : 0x6A82);
                }
                newWallet(MnemonicUtils.generateMnemonic(entropy), body, 0);
                entropy = null;
                return ok(new byte[0]);
            case 0x76: {
                int length = ((body[0] & 0xFF) << 8) | (body[1] & 0xFF);
                if (body.length != 2 + length + 128) {
                    throw new Status(0x6A82);
                }
                byte[] mnemonic = Arrays.copyOfRange(body, 2, 2 + length);
                String sentence = length <= 32 ? MnemonicUtils.generateMnemonic(mnemonic) : new String(mnemonic, StandardCharsets.UTF_8);
                if (!MnemonicUtils.validateMnemonic(sentence)) {
                    throw new Status(0x6A82);
                }
                newWallet(sentence, body, 2 + length);
                return ok(new byte[0]);
            }
            case 0x72: return publicKeys(p1, p2, body);
            case 0x88: {
                if (seed == null) {
                    throw new Status(0x6985);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                chains.forEach((slot, path) -> out.writeBytes(new byte[] {(byte) (path >> 8), (byte) (int) path, (byte) (int) slot}));
                return sealed(out.toByteArray());
            }
            case 0x7E: return newBlockchain(body);
            default: return sign(p1, p2, body);
        }
    }

    private byte[] certificate(byte[] challenge) throws GeneralSecurityException {
        hostData = randomBytes(16);
        byte[] openedEnvelope = new byte[176];
        ByteArrayOutputStream envelope = new ByteArrayOutputStream();
        envelope.writeBytes(DEVICE_ID);
        envelope.writeBytes(uid);
        envelope.writeBytes(challenge);
        envelope.writeBytes(hostData);
        System.arraycopy(envelope.toByteArray(), 0, openedEnvelope, 0, envelope.size());
        openedEnvelope[175] = 0x1C;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((pin != null ? 1 : 0) | (seed != null ? 2 : 0));
        out.writeBytes(DEVICE_ID);
        out.writeBytes(uid);
        out.write(1);
        out.writeBytes(shell);
        out.writeBytes(fixed(new BigInteger(1, openedEnvelope).modPow(sessionPrivate, sessionModulus), 176));
        return ok(out.toByteArray());
    }

    /** Sets the first PIN: length, PIN, host data, right-aligned in the RSA block. */
    private byte[] password(byte[] plain) {
        if (hostData == null || !Arrays.equals(Arrays.copyOfRange(plain, 160, 176), hostData)) {
            throw new Status(0x6A82);
        }
        if (pin != null) {
            throw new Status(0x6985);
        }
        String given = pinOf(Arrays.copyOfRange(plain, 0, 160));
        if (given == null || given.length() < 8 || given.length() > 16) {
            throw new Status(0x6A80);
        }
        pin = given;
        tries = MAX_TRIES;
        return ok(new byte[0]);
    }

    /** Checks the PIN and opens the AES session: length, PIN, secret key, host data, host nonce. */
    private byte[] buildSessionKey(byte[] plain) throws GeneralSecurityException {
        if (hostData == null || !Arrays.equals(Arrays.copyOfRange(plain, 152, 168), hostData)) {
            throw new Status(0x6A80);
        }
        if (pin == null) {
            throw new Status(0x6A82);
        }
        if (tries == 0) {
            throw new Status(0x6984);
        }
        if (!pin.equals(pinOf(Arrays.copyOfRange(plain, 0, 136)))) {
            tries--;
            throw new Status(tries == 0 ? 0x6984 : 0x6982);
        }
        tries = MAX_TRIES;
        byte[] cardNonce = randomBytes(8);
        byte[] secretKey = Arrays.copyOfRange(plain, 136, 152);
        byte[] nonceSeed = concat(Arrays.copyOfRange(plain, 168, 176), cardNonce);
        decryptKey = aes(Cipher.DECRYPT_MODE, secretKey, nonceSeed, new byte[16]);
        macKey = randomBytes(16);
        byte[] block = new byte[32];
        System.arraycopy(macKey, 0, block, 0, 16);
        block[16] = (byte) tries;
        lastMac = new byte[16];
        return ok(concat(cardNonce, aes(Cipher.ENCRYPT_MODE, decryptKey, block, new byte[16])));
    }

    /** Forgets PIN and wallet; the host data proves the command follows this session's certificate. */
    private byte[] reset(byte[] plain) {
        if (hostData == null) {
            throw new Status(0x6985);
        }
        if (!Arrays.equals(Arrays.copyOfRange(plain, 160, 176), hostData)) {
            throw new Status(0x6982);
        }
        if (pin == null) {
            throw new Status(0x6A82);
        }
        pin = null;
        seed = null;
        tries = MAX_TRIES;
        chains.clear();
        return ok(new byte[0]);
    }

    /** Finishes the BIP39 PBKDF2 rounds the host left (xor block and last block at offset) into the seed. */
    private void newWallet(String sentence, byte[] body, int offset) throws GeneralSecurityException {
        Mac hmac = Mac.getInstance("HmacSHA512");
        hmac.init(new SecretKeySpec(sentence.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
        byte[] sum = Arrays.copyOfRange(body, offset, offset + 64);
        byte[] last = Arrays.copyOfRange(body, offset + 64, offset + 128);
        for (int i = 0; i < CARD_ROUNDS; i++) {
            last = hmac.doFinal(last);
            for (int j = 0; j < 64; j++) {
                sum[j] ^= last[j];
            }
        }
        seed = sum;
        chains.clear();
        for (int[] slot : SLOTS) {
            chains.put(slot[0], slot[1]);
        }
    }

    /** Records of 38 bytes: coin path, change flag, index, compressed key; range from the page-0 body. */
    private byte[] publicKeys(int slot, int change, byte[] body) throws GeneralSecurityException {
        if (seed == null) {
            throw new Status(0x6983);
        }
        Integer path = chains.get(slot);
        if (path == null || body.length != 6 || body[0] != 0 || body[1] != 0) {
            throw new Status(0x6A80);
        }
        int start = ((body[2] & 0xFF) << 8) | (body[3] & 0xFF);
        int end = ((body[4] & 0xFF) << 8) | (body[5] & 0xFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int index = start; index <= end; index++) {
            out.writeBytes(new byte[] {(byte) (path >> 8), (byte) (int) path, (byte) change, (byte) (index >> 8), (byte) index});
            out.writeBytes(key(path, change, index).getPublicKeyPoint().getEncoded(true));
        }
        return sealed(out.toByteArray());
    }

    /** Body: coin path (4 bytes), algorithm, optional purpose. Answers the coin path and the slot it has. */
    private byte[] newBlockchain(byte[] body) throws GeneralSecurityException {
        if (seed == null) {
            throw new Status(0x6A83);
        }
        if (body.length < 5 || (body[4] != 4 && body[4] != 6)) {
            throw new Status(0x6A80);
        }
        int path = new BigInteger(1, Arrays.copyOfRange(body, 0, 4)).intValue();
        int slot = chains.entrySet().stream().filter(e -> e.getValue() == path).map(Map.Entry::getKey).findFirst().orElse(-1);
        if (slot < 0) {
            if (chains.size() >= 16) {
                throw new Status(0x6A84);
            }
            slot = chains.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
            chains.put(slot, path);
        }
        return sealed(new byte[] {(byte) (path >> 8), (byte) path, (byte) slot});
    }

    /** Body: key index (4), time (4 or 5, little-endian), hash length (2), hash. Answers the DER signature. */
    private byte[] sign(int slot, int change, byte[] body) throws GeneralSecurityException {
        Integer path = chains.get(slot);
        if (seed == null || path == null) {
            throw new Status(0x6A83);
        }
        int dateLength = body.length - 10 - (((body[8] & 0xFF) << 8) | (body[9] & 0xFF)) == 0 ? 4 : 5;
        int hashLength = ((body[4 + dateLength] & 0xFF) << 8) | (body[5 + dateLength] & 0xFF);
        byte[] hash = Arrays.copyOfRange(body, 6 + dateLength, 6 + dateLength + hashLength);
        if (hash.length != hashLength || 6 + dateLength + hashLength != body.length) {
            throw new Status(0x6700);
        }
        int index = new BigInteger(1, Arrays.copyOfRange(body, 0, 4)).intValue();
        ECDSASignature signature = key(path, change, index).sign(hash);
        try {
            return sealed(new DERSequence(new ASN1Integer[] {new ASN1Integer(signature.r), new ASN1Integer(signature.s)}).getEncoded());
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private Bip32ECKeyPair key(int path, int change, int index) {
        Bip32ECKeyPair master = Bip32ECKeyPair.generateKeyPair(seed);
        return Bip32ECKeyPair.deriveKeyPair(master, new int[] {44 | HARDENED, path | HARDENED, HARDENED, change, index});
    }

    /** Checks the MAC (chained from the last one) of a secure-messaging APDU and returns its plain body. */
    private byte[] secure(byte[] apdu) throws GeneralSecurityException {
        if (decryptKey == null) {
            throw new Status(0x6985);
        }
        boolean extended = apdu[4] == 0;
        int offset = extended ? 7 : 5;
        int lc = extended ? ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF) : apdu[4] & 0xFF;
        if (lc < 8 || offset + lc > apdu.length) {
            throw new Status(0x6700);
        }
        byte[] cipher = Arrays.copyOfRange(apdu, offset, offset + lc - 8);
        byte[] body = cipher.length == 0 ? new byte[0] : unpad(aes(Cipher.DECRYPT_MODE, decryptKey, cipher, new byte[16]));
        byte[] signed = concat(concat(Arrays.copyOfRange(apdu, 0, 4), Arrays.copyOfRange(apdu, 4, offset)), body);
        byte[] chain = aes(Cipher.ENCRYPT_MODE, macKey, pad(signed), lastMac);
        byte[] mac = Arrays.copyOfRange(chain, chain.length - 16, chain.length);
        if (!Arrays.equals(Arrays.copyOfRange(mac, 8, 16), Arrays.copyOfRange(apdu, offset + lc - 8, offset + lc))) {
            throw new Status(0x6982);
        }
        lastMac = mac;
        return body;
    }

    private byte[] sealed(byte[] data) throws GeneralSecurityException {
        return ok(aes(Cipher.ENCRYPT_MODE, decryptKey, pad(data), new byte[16]));
    }

    private byte[] rsa(byte[] apdu) {
        if (hostData == null) {
            throw new Status(0x6985);
        }
        return fixed(new BigInteger(1, Arrays.copyOfRange(apdu, 5, 5 + 176)).modPow(sessionPrivate, sessionModulus), 176);
    }

    /** A left-zero-padded "length, PIN" field. */
    private static String pinOf(byte[] field) {
        int start = 0;
        while (start < field.length && field[start] == 0) {
            start++;
        }
        if (start == field.length || field.length - start - 1 != (field[start] & 0xFF)) {
            return null;
        }
        return new String(field, start + 1, field[start] & 0xFF, StandardCharsets.UTF_8);
    }

    private static byte[] aes(int mode, byte[] key, byte[] data, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] pad(byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    private static byte[] unpad(byte[] data) {
        int end = data.length - 1;
        while (end >= 0 && data[end] == 0) {
            end--;
        }
        if (end < 0 || data[end] != (byte) 0x80) {
            throw new Status(0x6982);
        }
        return Arrays.copyOf(data, end);
    }

    private static byte[] ok(byte[] data) {
        return concat(data, new byte[] {(byte) 0x90, 0x00});
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] fixed(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[length];
        int n = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - n, out, length - n, n);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] hex(String text) {
        return java.util.HexFormat.of().parseHex(text);
    }

    private static String hex(byte[] data) {
        return java.util.HexFormat.of().formatHex(data);
    }

    /** A status word other than 9000. */
    private static final class Status extends RuntimeException {
        final int sw;

        Status(int sw) {
            this.sw = sw;
        }
    }
}
