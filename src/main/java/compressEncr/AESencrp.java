/*
 * Encrypts and decrypts packet bodies with AES-CBC under one session key, which is either
 * generated fresh or loaded from Base64 and can be read back as Base64 for the peer.
 * getEncryptBytes puts a four byte header and a random IV before the cipher text. decrypt reads
 * the IV from offset 0, so the header must be removed before calling it. A key must be set before
 * either call.
 */
package compressEncr;

import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import structure.TypeConverter;

/**
 * AES session encryption of COMMPRESSION_ENCRYPT. The key travels as Base64 text; each encrypted
 * packet carries its own random IV before the cipher text.
 */
public class AESencrp {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private final SecureRandom random = new SecureRandom();
    private SecretKeySpec key;

    /*
     * new random session key
     */
    public void setKeyValue() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // A 128 bit key, so getKeyValue gives 24 Base64 characters.
        generator.init(128, random);
        key = new SecretKeySpec(generator.generateKey().getEncoded(), "AES");
    }

    public void setKeyValue(String keyValue) {
        key = new SecretKeySpec(Base64.getDecoder().decode(keyValue), "AES");
    }

    public String getKeyValue() {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    /*
     * packet: encrypted length (2 bytes), code (2 bytes), IV and cipher text
     */
    public byte[] getEncryptBytes(byte[] data, short code) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);

        byte[] packet = new byte[4 + IV_LENGTH + encrypted.length];
        // The length counts the IV and the cipher text but not the four header bytes: a 20 byte
        // body pads to 32, which gives 16 + 32 = 48.
        System.arraycopy(TypeConverter.shortToByte((short) (IV_LENGTH + encrypted.length)), 0, packet, 0, 2);
        System.arraycopy(TypeConverter.shortToByte(code), 0, packet, 2, 2);
        System.arraycopy(iv, 0, packet, 4, IV_LENGTH);
        System.arraycopy(encrypted, 0, packet, 4 + IV_LENGTH, encrypted.length);
        return packet;
    }

    public byte[] decrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
        // With a wrong key or altered bytes, doFinal usually fails the padding check and throws.
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
