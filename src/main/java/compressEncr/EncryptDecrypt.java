package compressEncr;

import java.nio.charset.StandardCharsets;

/**
 * Simple cipher of NOCOMPRESSION_SIMPLE_ENCRYPT: keeps the length, and each byte is mixed with a fixed
 * key by its offset from the start of its packet only, so a packet decrypts wherever it stands in the buffer.
 */
public class EncryptDecrypt {

    private static final byte[] KEY = "XtremSimpleEncrypt".getBytes(StandardCharsets.US_ASCII);

    public byte[] encrypt(byte[] data) {
        return mix(data);
    }

    public byte[] decrypt(byte[] data) {
        return mix(data);
    }

    private byte[] mix(byte[] data) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ KEY[i % KEY.length] ^ i);
        }
        return result;
    }
}
