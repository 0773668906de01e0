/*
 * Holds a fixed width text field. The stored value is always trimmed, and toBytes writes it in
 * ISO-8859-1, cut to the width or padded with spaces.
 */
package structure;

import java.nio.charset.StandardCharsets;

/*
 * fixed length text, one byte a character, padded with spaces
 */
public class StructString extends BaseStructure {
    private String value;
    private final int length;

    public StructString(String fieldName, int length, String def) {
        super(fieldName);
        this.length = length;
        setValue(def);
    }

    public int getLength() {
        return length;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        // Trimming here also strips received padding, so "hi" padded to 32 bytes reads back as
        // "hi". Leading spaces are lost too.
        this.value = value.trim();
    }

    public void setValue(byte[] value) {
        // ISO-8859-1 maps each byte to exactly one character, so no byte fails to decode.
        setValue(new String(value, StandardCharsets.ISO_8859_1));
    }

    public byte[] toBytes() {
        byte[] text = value.getBytes(StandardCharsets.ISO_8859_1);
        byte[] bytes = new byte[length];
        for (int j = 0; j < length; j++) {
            // Byte 32 is a space. With a width of 32, a 40 character value keeps only its first 32
            // bytes.
            bytes[j] = j < text.length ? text[j] : 32;
        }
        return bytes;
    }
}
