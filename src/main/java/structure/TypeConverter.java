/*
 * Converts primitive numbers to and from their raw bytes through ByteBuffer, which applies the
 * requested byte order. The overloads without a ByteOrder write little endian, matching how
 * byteToShort(low, high) reads header shorts. Each toByte method returns a new array exactly as
 * wide as its type.
 */
package structure;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Converts numbers to their bytes and back. Without a ByteOrder the low byte comes first.
 */
public class TypeConverter {

    /*
     * Two header bytes, low byte first, as one short
     */
    public static short byteToShort(byte low, byte high) {
        // Masking the low byte stops sign extension, while the high byte keeps its sign. So 0x06,
        // 0x00 gives 6 and 0xFF, 0xFF gives -1.
        return (short) ((low & 0xFF) | (high << 8));
    }

    public static short byteToShort(byte[] value, ByteOrder byteOrder) {
        // Reads from the start of the array and ignores any extra bytes. Fewer bytes than the type
        // needs throw BufferUnderflowException, and the other byteTo methods behave the same way.
        return ByteBuffer.wrap(value).order(byteOrder).getShort();
    }

    public static int byteToInt(byte[] value, ByteOrder byteOrder) {
        return ByteBuffer.wrap(value).order(byteOrder).getInt();
    }

    public static long byteToLong(byte[] value, ByteOrder byteOrder) {
        return ByteBuffer.wrap(value).order(byteOrder).getLong();
    }

    public static float byteToFloat(byte[] value, ByteOrder byteOrder) {
        return ByteBuffer.wrap(value).order(byteOrder).getFloat();
    }

    public static double byteToDouble(byte[] value, ByteOrder byteOrder) {
        return ByteBuffer.wrap(value).order(byteOrder).getDouble();
    }

    public static byte[] shortToByte(short value) {
        return shortToByte(value, ByteOrder.LITTLE_ENDIAN);
    }

    public static byte[] shortToByte(short value, ByteOrder byteOrder) {
        // For example, 48 gives 0x30, 0x00 in little endian and 0x00, 0x30 in big endian.
        return ByteBuffer.allocate(2).order(byteOrder).putShort(value).array();
    }

    public static byte[] intToByte(int value) {
        return intToByte(value, ByteOrder.LITTLE_ENDIAN);
    }

    public static byte[] intToByte(int value, ByteOrder byteOrder) {
        return ByteBuffer.allocate(4).order(byteOrder).putInt(value).array();
    }

    public static byte[] longToByte(long value) {
        return longToByte(value, ByteOrder.LITTLE_ENDIAN);
    }

    public static byte[] longToByte(long value, ByteOrder byteOrder) {
        return ByteBuffer.allocate(8).order(byteOrder).putLong(value).array();
    }

    public static byte[] floatToByte(float value) {
        return floatToByte(value, ByteOrder.LITTLE_ENDIAN);
    }

    public static byte[] floatToByte(float value, ByteOrder byteOrder) {
        return ByteBuffer.allocate(4).order(byteOrder).putFloat(value).array();
    }

    public static byte[] doubleToByte(double value) {
        return doubleToByte(value, ByteOrder.LITTLE_ENDIAN);
    }

    public static byte[] doubleToByte(double value, ByteOrder byteOrder) {
        return ByteBuffer.allocate(8).order(byteOrder).putDouble(value).array();
    }
}
