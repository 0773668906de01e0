/*
 * Wraps a 16-bit value and converts it to and from 2 bytes, little-endian unless a byte order is
 * given; ComprMsgPkt uses two of these for its length header.
 */
package structure;

import java.nio.ByteOrder;

/*
 * 2 byte data
 */
public class StructShort extends BaseStructure {
    private short value;
    private final ByteOrder byteOrder;

    public StructShort(String fieldName, int def) {
        this(fieldName, def, ByteOrder.LITTLE_ENDIAN);
    }

    public StructShort(String fieldName, int def, ByteOrder byteOrder) {
        super(fieldName);
        // The cast keeps only the low 16 bits, so 70000 becomes 4464 (70000 − 65536).
        value = (short) def;
        this.byteOrder = byteOrder;
    }

    public short getValue() {
        return value;
    }

    public void setValue(int value) {
        // Same 16-bit truncation as the constructor.
        this.value = (short) value;
    }

    public void setValue(byte[] value) {
        this.value = TypeConverter.byteToShort(value, byteOrder);
    }

    public byte[] toBytes() {
        return TypeConverter.shortToByte(value, byteOrder);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getValue());
        return sb.toString();
    }
}
