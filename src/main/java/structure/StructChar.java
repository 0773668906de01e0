package structure;

/**
 * This class extends BaseClass and use for assign a Character
 * Value at Buffer Level
 */
public class StructChar extends BaseStructure {

    private char value;

    public StructChar(String fieldName, char def) {
        super(fieldName);
        value = def;
    }

    public char getValue() {
        return value;
    }

    public void setValue(char value) {
        this.value = value;
    }

    public void setValue(byte value) {
        // Masking keeps bytes 0x80..0xFF as chars 128..255 instead of sign-extending them.
        this.value = (char) (value & 0xFF);
    }

    /*
     * Return byte value of Character
     */
    public byte toBytes() {
        // Only the low 8 bits are written. Chars above 255 lose their high byte.
        return (byte) value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getValue());
        return sb.toString();
    }
}
