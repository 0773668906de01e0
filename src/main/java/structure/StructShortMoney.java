/*
 * Holds an amount as a short count of hundredths and converts it to and from 2 bytes,
 * little-endian unless a byte order is given, so it spans −327.68 to 327.67.
 */
package structure;

import java.nio.ByteOrder;
import java.text.DecimalFormat;

public class StructShortMoney extends BaseStructure {

    private short value; // 2 byte
    private final ByteOrder byteOrder;

    public StructShortMoney(String fieldName, float def) {
        this(fieldName, def, ByteOrder.LITTLE_ENDIAN);
    }

    public StructShortMoney(String fieldName, float def, ByteOrder _byteOrder) {
        super(fieldName);
        // The rounded hundredths are cast to short, so a larger amount wraps: 400 becomes 40000,
        // is stored as −25536 and is read back as −255.36.
        value = (short) Math.round(def * 100);
        byteOrder = _byteOrder;
    }

    public float getValue() {
        return value / 100f;
    }

    public void setValue(float value) {
        this.value = (short) Math.round(value * 100);
    }

    public void setValue(byte[] value) {
        // Raw bytes are taken as hundredths with no scaling.
        this.value = TypeConverter.byteToShort(value, byteOrder);
    }

    public byte[] toBytes() {
        return TypeConverter.shortToByte(value, byteOrder);
    }

    public String getValue(String format) {
        return parse(value/100.0f, format);
    }

    private String parse(float val, String format) {
        DecimalFormat df = new DecimalFormat(format);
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
