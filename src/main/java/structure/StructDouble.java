/*
 * Holds an eight byte floating point field and converts it through TypeConverter in the byte order
 * given at construction, low byte first by default.
 */
package structure;

import java.nio.ByteOrder;

/*
 * 8 byte data
 */
public class StructDouble extends BaseStructure {
    private double value;
    private final ByteOrder byteOrder;

    public StructDouble(String fieldName, double def) {
        this(fieldName, def, ByteOrder.LITTLE_ENDIAN);
    }

    public StructDouble(String fieldName, double def, ByteOrder byteOrder) {
        super(fieldName);
        value = def;
        this.byteOrder = byteOrder;
    }

    public double getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        // Reads the first eight bytes. A shorter array throws BufferUnderflowException.
        this.value = TypeConverter.byteToDouble(value, byteOrder);
    }

    public byte[] toBytes() {
        return TypeConverter.doubleToByte(value, byteOrder);
    }
}
