/*
 * Keeps a time as an int count of seconds since midnight on 1 January 1980 in the default time
 * zone, and converts it to and from 4 bytes, little-endian unless a byte order is given.
 */
package structure;

import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This Class use for Date Conversion into byte Format means Encoding and Decoding into a Java Object 
 * This class extends Basestructure class
 */
public class StructDate extends BaseStructure {

    private int value; // 4 byte
    private final ByteOrder byteOrder;

    public StructDate(String fieldName, Date def) {
        this(fieldName, def, ByteOrder.LITTLE_ENDIAN);
    }

    public StructDate(String fieldName, Date def, ByteOrder _byteOrder) {
        super(fieldName);
        value = dt2secs(def);
        byteOrder = _byteOrder;
    }

    public StructDate(String fieldName, int def) {
        this(fieldName, def, ByteOrder.LITTLE_ENDIAN);
    }

    public StructDate(String fieldName, int def, ByteOrder _byteOrder) {
        super(fieldName);
        // The int constructors and setters store the count as it is, with no conversion.
        value = def;
        byteOrder = _byteOrder;
    }

    public Date getValue() {
        return secs2dt(value);
    }

    public int getDateInNumber() {
        return value;
    }

    public void setValue(Date value) {
        this.value = dt2secs(value);
    }

    public void setValue(byte[] value) {
        this.value = TypeConverter.byteToInt(value, byteOrder);
    }

    public void setValue(int value) {
        this.value = value;
    }

    public byte[] toBytes() {
        return TypeConverter.intToByte(value, byteOrder);
    }

    private int dt2secs(Date dt) {
        Calendar date = new GregorianCalendar(1980, 0, 1);
        // The millisecond difference is divided by 1000, dropping any fraction, then cast to int;
        // dates before 1980 give negative counts.
        return (int) ((dt.getTime() - date.getTimeInMillis()) / 1000);
    }

    private Date secs2dt(int iSecs) {
        Calendar date = new GregorianCalendar(1980, 0, 1);
        // The 1000L makes the multiplication long, so large counts do not wrap in int arithmetic.
        // For example, 86400 gives midnight on 2 January 1980.
        long mSeconds = date.getTimeInMillis() + (iSecs * 1000L);
        return new Date(mSeconds);
    }

    /**
     * Reads the same stored count against the 1970 epoch instead of 1980, after the offset
     * subtraction below; a value of 19800 yields Date(0).
     */
    public Date getDTFrom1970Seconds() {
        try {
            int seconds = value - 19800;//GMT diff +5.30
            long secondsmili = seconds;
            secondsmili = secondsmili * 1000;
            Date dt = new Date(secondsmili);
            return dt;
        } catch (Exception ex) {
            return new Date();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getValue());
        return sb.toString();
    }
}
