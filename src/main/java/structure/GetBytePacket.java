/*
 * Builds an outgoing message in a fixed-size byte array. The two-argument constructor writes a
 * 4-byte length and code header, each setData call then appends one value at the cursor aCount,
 * and getData returns the buffer. Values must be added in wire order and must not exceed the
 * constructor's length in total. The getCompressData methods compress either a given array or the
 * built buffer, and put a header of compressed length and original length in front of the result.
 */
package structure;

import compressEncr.CompressPacket;

/*
 * use for convert Object of Data into Byte at Buffer Level  Only
 */
public class GetBytePacket {
    private byte[] byteData;
    private int totalLength;
    private int msgCode;
    /**
     * Write cursor into byteData; it sits at 4, just past the header, after construction and moves
     * on by each value's width.
     */
    public int aCount;

    public GetBytePacket() {
    }

    public GetBytePacket(int length, short msgCode) {
        // The given length excludes the header. For example, length 10 and code 300 write 14, 0,
        // 44, 1, each number low byte first with the high byte taken by dividing by 256.
        totalLength = length + 4;
        this.msgCode = msgCode;
        byteData = new byte[totalLength];
        aCount = 0;
        byteData[aCount++] = (byte) totalLength;
        byteData[aCount++] = (byte) (totalLength / 256);
        byteData[aCount++] = (byte) msgCode;
        byteData[aCount++] = (byte) (msgCode / 256);
    }

    /*
     * Set Data Value in Buffer
     */
    public void setData(Object type) {
        // Values are matched by exact boxed class, rendered with toString and parsed back before
        // conversion; any other type writes nothing and leaves aCount unchanged.
        if (type.getClass().equals(Integer.class)) {
            byte[] intArr = TypeConverter.intToByte(Integer.parseInt(type.toString()));
            System.arraycopy(intArr, 0, byteData, aCount, intArr.length);
            aCount += intArr.length;
        } else if (type.getClass().equals(Short.class)) {
            byte[] shortArr = TypeConverter.shortToByte(Short.parseShort(type.toString()));
            System.arraycopy(shortArr, 0, byteData, aCount, shortArr.length);
            aCount += shortArr.length;
        } else if (type.getClass().equals(Long.class)) {
            byte[] longArr = TypeConverter.longToByte(Long.parseLong(type.toString()));
            System.arraycopy(longArr, 0, byteData, aCount, longArr.length);
            aCount += longArr.length;
        } else if (type.getClass().equals(Float.class)) {
            byte[] floatArr = TypeConverter.floatToByte(Float.parseFloat(type.toString()));
            System.arraycopy(floatArr, 0, byteData, aCount, floatArr.length);
            aCount += floatArr.length;
        } else if (type.getClass().equals(Double.class)) {
            byte[] doubleArr = TypeConverter.doubleToByte(Double.parseDouble(type.toString()));
            System.arraycopy(doubleArr, 0, byteData, aCount, doubleArr.length);
            aCount += doubleArr.length;
        } else if (type.getClass().equals(Byte.class)) {
            byte byteArr = Byte.parseByte(type.toString());
            byteData[aCount] = byteArr;
            aCount++;
        } else if (type.getClass().equals(Character.class)) {
            byte byteArr = (byte) type.toString().charAt(0);
            byteData[aCount] = byteArr;
            aCount++;
        }
    }

    public void setData(String type, int length) {//For String Value
        // Writes exactly length bytes: the trimmed text is cut or padded with spaces (32), so "
        // AB" at length 4 gives 'A', 'B', 32, 32. Each char keeps only its low 8 bits.
        char[] strArr = type.trim().toCharArray();
        for (int j = 0; j < length; j++) {
            if (j < strArr.length) {
                byteData[aCount++] = (byte) strArr[j];
            } else {
                byteData[aCount++] = 32;
            }
        }
    }

    public byte[] getData() {
        return byteData;
    }

    /*
     * Compression Data Method
     */
    public byte[] getCompressData(byte[] data) {
        CompressPacket cp = new CompressPacket();
        byte[] output = cp.compress(data);
        // Copies as many bytes as the compressor reports in compressedDataLength. For example,
        // 1000 bytes compressing to 300 give the header 44, 1, 232, 3.
        int compressedDataLength = cp.compressedDataLength;

        byte[] reqToken = new byte[compressedDataLength + 4];
        reqToken[0] = (byte) (compressedDataLength);
        reqToken[1] = (byte) (compressedDataLength / 256);
        reqToken[2] = (byte) (data.length);
        reqToken[3] = (byte) (data.length / 256);

        System.arraycopy(output, 0, reqToken, 4, compressedDataLength);
        return reqToken;
    }

    /*
     * Compression Data Method
     */
    public byte[] getCompressData() {
        // Compresses the whole buffer including its own header, so it needs the two-argument
        // constructor; the no-argument one leaves byteData unset.
        CompressPacket cp = new CompressPacket();
        byte[] output = cp.compress(byteData);
        int compressedDataLength = cp.compressedDataLength;

        byte[] reqToken = new byte[compressedDataLength + 4];
        reqToken[0] = (byte) (compressedDataLength);
        reqToken[1] = (byte) (compressedDataLength / 256);
        reqToken[2] = (byte) (byteData.length);
        reqToken[3] = (byte) (byteData.length / 256);

        System.arraycopy(output, 0, reqToken, 4, compressedDataLength);
        return reqToken;
    }
}
