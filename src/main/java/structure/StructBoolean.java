/*
 * Maps a flag to one byte, 1 for true and 0 for false.
 */
package structure;

/**
 * its Structure Element Class for Boolean Data Type Conversion into byte[]
 */
public class StructBoolean extends BaseStructure {

    private byte value;

    public StructBoolean(String fieldName, boolean def) {
        super(fieldName);
        value = (byte) (def ? 1 : 0);
    }

    public boolean getValue() {
        // Only exactly 1 reads as true. A raw byte such as 2, set through setValue(byte), reads as
        // false but is written back unchanged.
        return value == 1;
    }

    public void setValue(boolean value) {
        this.value = (byte) (value ? 1 : 0);
    }

    public void setValue(byte value) {
        this.value = value;
    }

    public byte toBytes() {
        return value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getValue());
        return sb.toString();
    }
}
