/*
 * Holds an amount as an int count of hundredths and converts it to and from 4 bytes, little-endian
 * unless a byte order is given.
 */
package structure;

import java.nio.ByteOrder;
import java.text.DecimalFormat;

/**
 * This class Extends BaseStructure. it used for Money Format conversion into a Byte data at Buffer Level and it will return float value 
 */
public class StructMoney extends BaseStructure {

    private int value; // 4 byte
    private final ByteOrder byteOrder;

    public StructMoney(String fieldName, float def) {
        this(fieldName, def, ByteOrder.LITTLE_ENDIAN);
    }

    public StructMoney(String fieldName, float def, ByteOrder byteOrder) {
        super(fieldName);
        // For example, 12.5f is stored as 1250.
        value = Math.round(def * 100);
        this.byteOrder = byteOrder;
    }

    /**
     * Divides by 100f and returns a float, so 1250 gives 12.5.
     */
    public float getValue() {
        return value / 100f;
    }

    public int getIntValue() {
        return value;
    }
    /**
     * Stores raw hundredths without scaling, unlike setValue(float), so 12 here means 0.12.
     */
    public void setValue(int value) {
        this.value = value;
    }
    public void setValue(float value) {
        this.value = Math.round(value * 100);
    }

    public void setValue(byte[] value) {
        // The decoded int is taken as raw hundredths, the same unit getIntValue returns.
        this.value = TypeConverter.byteToInt(value, byteOrder);
    }

    public byte[] toBytes() {
        return TypeConverter.intToByte(value, byteOrder);
    }

    public String getValue(String format) {
        return parse(value/100f, format);
    }

    private String parse(float val, String format) {
        DecimalFormat df = new DecimalFormat(format);
        // Caps the formatted output at two decimals whatever the pattern asks for.
        df.setMaximumFractionDigits(2);
        return df.format(val);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getValue());
        return sb.toString();
    }
}
