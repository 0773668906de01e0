/*
 * Holds an eight byte integer field and converts it through TypeConverter in the byte order given
 * at construction, low byte first by default.
 */
package structure;

import java.nio.ByteOrder;

/*
 * 8 byte data
 */
public class StructLong extends BaseStructure {
    private long value;
    private final ByteOrder byteOrder;

    public StructLong(String fieldName, long def) {
        this(fieldName, def, ByteOrder.LITTLE_ENDIAN);
    }

    public StructLong(String fieldName, long def, ByteOrder byteOrder) {
        super(fieldName);
        value = def;
        this.byteOrder = byteOrder;
    }

    public long getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        // Reads the first eight bytes. A shorter array throws BufferUnderflowException.
        this.value = TypeConverter.byteToLong(value, byteOrder);
    }

    public byte[] toBytes() {
        return TypeConverter.longToByte(value, byteOrder);
    }
}
