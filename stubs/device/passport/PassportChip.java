// Stand-in for a passport's contactless chip (a device): an eMRTD applet that answers BAC, secure
// messaging (3DES), SELECT/READ BINARY of its files and active authentication (RSA, ISO 9796-2),
// computed from the document it was issued with. issue(...) builds that document (DG1, DG2, DG11,
// DG12, DG15 and a SOD signed by a document signer that the given CSCA certifies).
package device.passport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import net.sf.scuba.data.Gender;
import net.sf.scuba.smartcards.CommandAPDU;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.ISO9796d2Signer;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jmrtd.PassportService;
import org.jmrtd.Util;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

public class PassportChip {
    private static final byte[] APPLET = {(byte) 0xA0, 0, 0, 2, 0x47, 0x10, 1};
    private static volatile PassportChip inField;

    private final Map<Short, byte[]> files;
    private final byte[] keySeed;
    private final PrivateKey activeAuthKey;
    private final SecureRandom random = new SecureRandom();

    private byte[] challenge;
    private SecretKey sessionEnc;
    private SecretKey sessionMac;
    private long ssc;
    private byte[] selected;

    public PassportChip(Map<Short, byte[]> files, MRZInfo mrz, PrivateKey activeAuthKey) throws GeneralSecurityException {
        this.files = files;
        // the key seed takes the document number as the MRZ holds it: padded to 9 characters with '<' (ICAO 9303)
        this.keySeed = Util.computeKeySeed(String.format("%-9s", mrz.getDocumentNumber()).replace(' ', '<'), mrz.getDateOfBirth(),
                mrz.getDateOfExpiry(), "SHA-1", true);
        this.activeAuthKey = activeAuthKey;
    }

    /** Puts the chip in the reader's field (null takes it away, as when the tag is lost). */
    public static void present(PassportChip chip) {
        inField = chip;
    }

    public static PassportChip inField() {
        return inField;
    }

    public Map<Short, byte[]> getFiles() {
        return files;
    }

    /** Issues a passport: the MRZ text (two lines), DG11/DG12 details, a JPEG face, signed under the CSCA. */
    public static PassportChip issue(String mrzText, String fullDateOfBirth, String placeOfBirth, String issuingAuthority,
                                     String dateOfIssue, byte[] faceJpeg, X509Certificate csca, PrivateKey cscaKey) throws Exception {
        MRZInfo mrz = new MRZInfo(mrzText.replace("\n", ""));
        Map<Short, byte[]> files = new TreeMap<>();
        files.put(PassportService.EF_DG1, new DG1File(mrz).getEncoded());
        FaceImageInfo face = new FaceImageInfo(Gender.UNSPECIFIED, FaceImageInfo.EyeColor.UNSPECIFIED, 0, 0, 1,
                new int[3], new int[3], FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
                FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, new FaceImageInfo.FeaturePoint[0], 0, 0,
                new ByteArrayInputStream(faceJpeg), faceJpeg.length, FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        files.put(PassportService.EF_DG2, new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(face)))).getEncoded());
        String holder = mrz.getPrimaryIdentifier() + "<<" + mrz.getSecondaryIdentifier().trim().replace(' ', '<');
        files.put(PassportService.EF_DG11, new DG11File(holder, null, null, fullDateOfBirth, Arrays.asList(placeOfBirth.split(",")),
                null, null, null, null, null, null, null, null).getEncoded());
        files.put(PassportService.EF_DG12, new DG12File(issuingAuthority, dateOfIssue, null, null, null, null, null, null, null).getEncoded());
        KeyPair activeAuth = rsa(1024);
        files.put(PassportService.EF_DG15, new DG15File(activeAuth.getPublic()).getEncoded());

        // The document signer, certified by the CSCA, signs the hashes of the data groups.
        KeyPair signer = rsa(2048);
        X500Name cscaName = X500Name.getInstance(csca.getSubjectX500Principal().getEncoded());
        X509Certificate dsc = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(cscaName,
                BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 86400000L), csca.getNotAfter(),
                new X500Name("C=" + countryOf(cscaName) + ",CN=Document Signer"), signer.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(cscaKey)));
        Map<Integer, byte[]> hashes = new TreeMap<>();
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        for (Map.Entry<Short, byte[]> file : files.entrySet()) {
            hashes.put(file.getKey() & 0x1F, sha256.digest(file.getValue()));
        }
        files.put(PassportService.EF_SOD, new SODFile("SHA-256", "SHA256withRSA", hashes, signer.getPrivate(), dsc).getEncoded());
        return new PassportChip(files, mrz, activeAuth.getPrivate());
    }

    private static String countryOf(X500Name name) {
        return name.getRDNs(org.bouncycastle.asn1.x500.style.BCStyle.C)[0].getFirst().getValue().toString();
    }

    private static KeyPair rsa(int bits) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    /** Answers one command APDU. */
    public synchronized byte[] process(byte[] apdu) throws GeneralSecurityException {
        CommandAPDU command = new CommandAPDU(apdu);
        if ((command.getCLA() & 0x0C) == 0x0C && sessionMac != null) {
            return secured(command);
        }
        switch (command.getINS()) {
            case 0xA4:
                if (command.getP1() == 4 && Arrays.equals(command.getData(), APPLET)) {
                    sessionEnc = null;
                    sessionMac = null;
                    return sw(0x9000);
                }
                return sw(0x6A82);
            case 0x84:
                challenge = new byte[8];
                random.nextBytes(challenge);
                return concat(challenge, sw(0x9000));
            case 0x82:
                return mutualAuthenticate(command.getData());
            default:
                return sw(0x6982);
        }
    }

    private byte[] mutualAuthenticate(byte[] data) throws GeneralSecurityException {
        SecretKey enc = Util.deriveKey(keySeed, Util.ENC_MODE);
        SecretKey mac = Util.deriveKey(keySeed, Util.MAC_MODE);
        byte[] cryptogram = Arrays.copyOf(data, 32);
        if (challenge == null || data.length != 40
                || !Arrays.equals(mac(mac, Util.pad(cryptogram, 8)), Arrays.copyOfRange(data, 32, 40))) {
            return sw(0x6300);
        }
        byte[] plain = des(Cipher.DECRYPT_MODE, enc, cryptogram);
        byte[] rndIfd = Arrays.copyOfRange(plain, 0, 8);
        if (!Arrays.equals(Arrays.copyOfRange(plain, 8, 16), challenge)) {
            return sw(0x6300);
        }
        byte[] kIfd = Arrays.copyOfRange(plain, 16, 32);
        byte[] kIcc = new byte[16];
        random.nextBytes(kIcc);
        byte[] answer = des(Cipher.ENCRYPT_MODE, enc, concat(challenge, rndIfd, kIcc));
        byte[] seed = new byte[16];
        for (int i = 0; i < 16; i++) {
            seed[i] = (byte) (kIfd[i] ^ kIcc[i]);
        }
        sessionEnc = Util.deriveKey(seed, Util.ENC_MODE);
        sessionMac = Util.deriveKey(seed, Util.MAC_MODE);
        ssc = new BigInteger(1, concat(Arrays.copyOfRange(challenge, 4, 8), Arrays.copyOfRange(rndIfd, 4, 8))).longValue();
        return concat(answer, mac(mac, Util.pad(answer, 8)), sw(0x9000));
    }

    private byte[] secured(CommandAPDU command) throws GeneralSecurityException {
        byte[] data = command.getData();
        byte[] do87 = new byte[0];
        byte[] do97 = new byte[0];
        byte[] cc = null;
        for (int i = 0; i < data.length; ) {
            int tag = data[i] & 0xFF;
            int length = data[i + 1] & 0xFF;
            int header = 2;
            if (length == 0x81) {
                length = data[i + 2] & 0xFF;
                header = 3;
            } else if (length == 0x82) {
                length = ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
                header = 4;
            }
            byte[] object = Arrays.copyOfRange(data, i, i + header + length);
            if (tag == 0x87 || tag == 0x85) do87 = object;
            if (tag == 0x97) do97 = object;
            if (tag == 0x8E) cc = Arrays.copyOfRange(object, header, object.length);
            i += header + length;
        }
        ssc++;
        byte[] head = {(byte) command.getCLA(), (byte) command.getINS(), (byte) command.getP1(), (byte) command.getP2()};
        byte[] expected = mac(sessionMac, Util.pad(concat(counter(), Util.pad(head, 8), do87, do97), 8));
        if (cc == null || !Arrays.equals(cc, expected)) {
            sessionMac = null;
            return sw(0x6988);
        }
        byte[] body = new byte[0];
        if (do87.length > 0) {
            // tag, length, then the padding indicator 01 before the cryptogram
            body = Util.unpad(des(Cipher.DECRYPT_MODE, sessionEnc, Arrays.copyOfRange(do87, 2 + lengthBytes(do87), do87.length)));
        }
        int le = do97.length > 2 ? (do97[2] & 0xFF) : 0;
        byte[] answer;
        int status = 0x9000;
        switch (command.getINS()) {
            case 0xA4:
                // SELECT under secure messaging here ignores P1 and P2 and takes the file
                // identifier from the first two decrypted data bytes. An ISO 7816-4 card instead
                // reads P1 to learn how the data names the file.
                selected = files.get((short) (((body[0] & 0xFF) << 8) | (body[1] & 0xFF)));
                answer = new byte[0];
                if (selected == null) status = 0x6A82;
                break;
            case 0xB0:
                // READ BINARY here always reads the file last selected. ISO 7816-4 treats a P1
                // with its high bit set as a short EF identifier, with P2 alone as the offset.
                // This stub only drops that bit and joins the rest of P1 with P2, so a short
                // identifier's bits become part of the offset: P1 0x81 with P2 0 reads from offset
                // 256.
                int offset = ((command.getP1() & 0x7F) << 8) | command.getP2();
                if (selected == null || offset > selected.length) {
                    return sw(0x6B00);
                }
                answer = Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + (le == 0 ? 256 : le)));
                break;
            case 0x88:
                answer = signChallenge(body);
                break;
            default:
                answer = new byte[0];
                status = 0x6D00;
        }
        if (status != 0x9000) {
            return sw(status);
        }
        ssc++;
        byte[] out87 = new byte[0];
        if (answer.length > 0) {
            byte[] encrypted = des(Cipher.ENCRYPT_MODE, sessionEnc, Util.pad(answer, 8));
            out87 = concat(new byte[]{(byte) 0x87}, berLength(encrypted.length + 1), new byte[]{1}, encrypted);
        }
        byte[] out99 = {(byte) 0x99, 2, (byte) (status >> 8), (byte) status};
        byte[] outMac = mac(sessionMac, Util.pad(concat(counter(), out87, out99), 8));
        return concat(out87, out99, new byte[]{(byte) 0x8E, 8}, outMac, sw(0x9000));
    }

    private byte[] signChallenge(byte[] challenge) {
        RSAPrivateKey key = (RSAPrivateKey) activeAuthKey;
        ISO9796d2Signer signer = new ISO9796d2Signer(new RSAEngine(), new SHA1Digest(), true);
        signer.init(true, new RSAKeyParameters(true, key.getModulus(), key.getPrivateExponent()));
        signer.update(challenge, 0, challenge.length);
        try {
            return signer.generateSignature();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int lengthBytes(byte[] object) {
        int first = object[1] & 0xFF;
        return first == 0x81 ? 2 : first == 0x82 ? 3 : 1;
    }

    private static byte[] berLength(int length) {
        if (length < 0x80) return new byte[]{(byte) length};
        if (length < 0x100) return new byte[]{(byte) 0x81, (byte) length};
        return new byte[]{(byte) 0x82, (byte) (length >> 8), (byte) length};
    }

    private byte[] counter() {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (ssc >>> (56 - 8 * i));
        }
        return bytes;
    }

    private static byte[] des(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    private static byte[] mac(SecretKey key, byte[] padded) {
        ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine());
        mac.init(new KeyParameter(key.getEncoded()));
        mac.update(padded, 0, padded.length);
        byte[] out = new byte[8];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
