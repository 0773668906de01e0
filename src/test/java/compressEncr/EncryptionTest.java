/*
 * Checks the two ciphers from outside. The simple cipher keeps a message's length, hides its text
 * and undoes itself. Two AES instances given fresh keys end up with different keys, and a packet
 * encrypted under one key opens in another instance given that key's value.
 */
package compressEncr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import structure.TypeConverter;

class EncryptionTest {

    private static final byte[] MESSAGE = "a message that must not travel as it is".getBytes(StandardCharsets.US_ASCII);

    /**
     * Reading the bytes as ISO-8859-1 maps each byte to one char, so any byte sequence becomes a
     * string and the phrase search works on encrypted output too.
     */
    private static boolean holdsMessage(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1).contains("must not travel");
    }

    @Test
    void simpleEncryptionKeepsTheLengthAndHidesTheMessage() {
        byte[] encrypted = new EncryptDecrypt().encrypt(MESSAGE);
        assertEquals(MESSAGE.length, encrypted.length);
        assertFalse(holdsMessage(encrypted));
        assertArrayEquals(MESSAGE, new EncryptDecrypt().decrypt(encrypted));
    }

    @Test
    void sessionKeysAreRandomAndOpenPacketsAtTheOtherEnd() throws Exception {
        AESencrp server = new AESencrp();
        server.setKeyValue();
        AESencrp other = new AESencrp();
        other.setKeyValue();
        assertNotEquals(server.getKeyValue(), other.getKeyValue());

        // getEncryptBytes puts a 4 byte header before the ciphertext. The first short is the
        // ciphertext length, which is the packet length minus 4, and the second is the code passed
        // in.
        byte[] packet = server.getEncryptBytes(MESSAGE, (short) 77);
        assertEquals(packet.length - 4, TypeConverter.byteToShort(packet[0], packet[1]));
        assertEquals(77, TypeConverter.byteToShort(packet[2], packet[3]));
        assertFalse(holdsMessage(packet));
        AESencrp client = new AESencrp();
        // The client gets the key only as the string value the server reports, the form a
        // StructMobKeyExchange body carries.
        client.setKeyValue(server.getKeyValue());
        assertArrayEquals(MESSAGE, client.decrypt(Arrays.copyOfRange(packet, 4, packet.length)));
    }
}
