/*
 * Holds a four byte floating point field and converts it through TypeConverter in the byte order
 * given at construction, low byte first by default.
 */
package structure;

import java.nio.ByteOrder;

/*
 * 4 byte data
 */
public class StructFloat extends BaseStructure {
    private float value;
    private final ByteOrder byteOrder;

    public StructFloat(String fieldName, float def) {
        this(fieldName, def, ByteOrder.LITTLE_ENDIAN);
    }

    public StructFloat(String fieldName, float def, ByteOrder byteOrder) {
        super(fieldName);
        value = def;
        this.byteOrder = byteOrder;
    }

    public float getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        // Reads the first four bytes. A shorter array throws BufferUnderflowException.
        this.value = TypeConverter.byteToFloat(value, byteOrder);
    }

    public byte[] toBytes() {
        return TypeConverter.floatToByte(value, byteOrder);
    }
}
