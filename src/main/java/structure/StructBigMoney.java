/*
 * Holds an amount as a long count of hundredths and converts it to and from 8 bytes in the chosen
 * byte order, which is little-endian unless one is given.
 */
package structure;

import java.nio.ByteOrder;
import java.text.DecimalFormat;

public class StructBigMoney extends BaseStructure {

    private long value; // 8 byte
    private final ByteOrder byteOrder;

    public StructBigMoney(String fieldName, double def) {
        this(fieldName, def, ByteOrder.LITTLE_ENDIAN);
    }

    public StructBigMoney(String fieldName, double def, ByteOrder _byteOrder) {
        super(fieldName);
        // Scales by 100 and rounds to the nearest hundredth, so 19.99 is stored as 1999 and read
        // back as 19.99.
        value = Math.round(def * 100);
        byteOrder = _byteOrder;
    }

    public double getValue() {
        return value / 100.0;
    }

    public void setValue(double value) {
        this.value = Math.round(value * 100);
    }

    public void setValue(byte[] value) {
        // Raw bytes are taken as hundredths with no scaling.
        this.value = TypeConverter.byteToLong(value, byteOrder);
    }

    public byte[] toBytes() {
        return TypeConverter.longToByte(value, byteOrder);
    }

    public String getValue(String format) {
        return parse(value / 100.0, format);
    }

    private String parse(double val, String format) {
        DecimalFormat df = new DecimalFormat(format);
        // Caps the output at two decimals whatever the pattern asks for.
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
