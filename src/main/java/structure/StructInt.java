/*
 * Holds a four byte integer field and converts it through TypeConverter in the byte order given at
 * construction, low byte first by default.
 */
package structure;

import java.nio.ByteOrder;

/*
 * 4 byte data
 */
public class StructInt extends BaseStructure {
    private int value;
    private final ByteOrder byteOrder;

    public StructInt(String fieldName, int def) {
        this(fieldName, def, ByteOrder.LITTLE_ENDIAN);
    }

    public StructInt(String fieldName, int def, ByteOrder byteOrder) {
        super(fieldName);
        value = def;
        this.byteOrder = byteOrder;
    }

    public int getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        // Reads the first four bytes; for example, 01 00 00 00 gives 1 in little endian.
        this.value = TypeConverter.byteToInt(value, byteOrder);
    }

    public byte[] toBytes() {
        return TypeConverter.intToByte(value, byteOrder);
    }
}
