/*
 * Holds a single byte field whose value is set and written out as is, with no byte order to apply.
 */
package structure;

/*
 * 1 byte data
 */
public class StructByte extends BaseStructure {
    private byte value;

    public StructByte(String fieldName, byte def) {
        super(fieldName);
        value = def;
    }

    public byte getValue() {
        return value;
    }

    public void setValue(byte value) {
        this.value = value;
    }

    public byte toBytes() {
        return value;
    }
}
