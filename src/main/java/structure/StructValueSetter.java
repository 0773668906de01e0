/*
 * Maps an ordered array of field objects onto a packed byte layout, where each field takes a fixed
 * width set by its type. The decoding constructor walks the array and fills each field from
 * consecutive bytes. getByteArr walks it again in the same order to write the fields out, sizeOf
 * adds up the same widths, and the short overload puts a length and code header in front. The
 * array is held by reference, so values set later on the caller's field objects show up in
 * encoding, as ComprMsgPkt relies on. All three walks must give each type the same width.
 */
package structure;

/**
 * this class use for Set value in Structure Element Class
 */
public class StructValueSetter {

    /**
     * The caller's own array, in wire order; it is not copied.
     */
    private BaseStructure[] fields;

    public StructValueSetter(BaseStructure[] fields) {
        // Without data no field is touched, so each one keeps its constructor default.
        this(fields, null);
    }

    public StructValueSetter(BaseStructure[] fields, byte[] orgData) {
        try {
            this.fields = fields;
            // Read cursor into orgData, moved on by each field's width.
            int aCount = 0;
            if (orgData != null) {
                for (BaseStructure struct : fields) {
                    // Each field is decoded inside its own try. If fewer bytes remain than the
                    // field needs, arraycopy throws before the cursor moves, the catch swallows
                    // the exception and the field keeps its value. For example, a short then an
                    // int over 4 bytes fill the short from bytes 0–1 but leave the int unchanged,
                    // because it would need bytes 2–5.
                    try {
                        // Once the cursor reaches the end of the data, the remaining fields keep
                        // their defaults.
                        if (orgData.length > aCount) {
                            // A string field takes exactly getLength bytes from the data.
                            if (struct instanceof StructString) {
                                StructString ss = (StructString) struct;
                                byte[] strByte = new byte[ss.getLength()];
                                System.arraycopy(orgData, aCount, strByte, 0, strByte.length);
                                aCount += strByte.length;
                                ss.setValue(strByte);
                            } else if (struct instanceof StructByte) {// 1 byte
                                ((StructByte) struct).setValue(orgData[aCount++]);
                            } else if (struct instanceof StructChar) {// 1 byte
                                ((StructChar) struct).setValue(orgData[aCount++]);
                            } else if (struct instanceof StructBoolean) {// 1 byte
                                ((StructBoolean) struct).setValue(orgData[aCount++]);
                            } else if (struct instanceof StructShort) {// 2 byte
                                // Two bytes, decoded in the field's own byte order.
                                StructShort ss = (StructShort) struct;
                                byte[] shortByte = new byte[2];
                                System.arraycopy(orgData, aCount, shortByte, 0, shortByte.length);
                                aCount += shortByte.length;
                                ss.setValue(shortByte);
                            } else if (struct instanceof StructInt) {// 4 byte //Integer 
                                // Int, date, float and money fields each read 4 bytes; long,
                                // double and big money fields read 8; short and short money fields
                                // read 2.
                                StructInt si = (StructInt) struct;
                                byte[] intByte = new byte[4];
                                System.arraycopy(orgData, aCount, intByte, 0, intByte.length);
                                aCount += intByte.length;
                                si.setValue(intByte);
                            } else if (struct instanceof StructDate) {// 4 byte
                                // The raw int is handed over as is, so the field treats it
                                // directly as seconds since 1980.
                                StructDate si = (StructDate) struct;
                                byte[] dateByte = new byte[4];
                                System.arraycopy(orgData, aCount, dateByte, 0, dateByte.length);
                                aCount += dateByte.length;
                                si.setValue(dateByte);
                            } else if (struct instanceof StructFloat) {// 4 byte
                                StructFloat sf = (StructFloat) struct;
                                byte[] floatByte = new byte[4];
                                System.arraycopy(orgData, aCount, floatByte, 0, floatByte.length);
                                aCount += floatByte.length;
                                sf.setValue(floatByte);
                            } else if (struct instanceof StructLong) {// 8 byte
                                StructLong sl = (StructLong) struct;
                                byte[] longByte = new byte[8];
                                System.arraycopy(orgData, aCount, longByte, 0, longByte.length);
                                aCount += longByte.length;
                                sl.setValue(longByte);
                            } else if (struct instanceof StructDouble) {// 8 byte
                                StructDouble sd = (StructDouble) struct;
                                byte[] doubleByte = new byte[8];
                                System.arraycopy(orgData, aCount, doubleByte, 0, doubleByte.length);
                                aCount += doubleByte.length;
                                sd.setValue(doubleByte);
                            } else if (struct instanceof StructMoney) {// 4 byte
                                StructMoney sm = (StructMoney) struct;
                                byte[] moneyByte = new byte[4];
                                System.arraycopy(orgData, aCount, moneyByte, 0, moneyByte.length);
                                aCount += moneyByte.length;
                                sm.setValue(moneyByte);
                            } else if (struct instanceof StructBigMoney) {// 8 byte
                                StructBigMoney sbm = (StructBigMoney) struct;
                                byte[] bigMoneyByte = new byte[8];
                                System.arraycopy(orgData, aCount, bigMoneyByte, 0, bigMoneyByte.length);
                                aCount += bigMoneyByte.length;
                                sbm.setValue(bigMoneyByte);
                            } else if (struct instanceof StructShortMoney) {// 2 byte
                                StructShortMoney ssm = (StructShortMoney) struct;
                                byte[] shortMoneyByte = new byte[2];
                                System.arraycopy(orgData, aCount, shortMoneyByte, 0, shortMoneyByte.length);
                                aCount += shortMoneyByte.length;
                                ssm.setValue(shortMoneyByte);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            // Reached only by errors outside the per-field catch, such as a null field array with
            // non-null data, which makes the loop throw.
            e.printStackTrace();
        }
    }

    /**
     * Allocates sizeOf bytes and writes each field at the cursor in array order, each with the
     * width sizeOf counts for its type. A type matched by none of the branches adds no bytes here
     * or in sizeOf, so the two stay in step.
     */
    public byte[] getByteArr() throws Exception {
        byte[] orgData = new byte[this.sizeOf()];
        int aCount = 0;

        for (BaseStructure struct : fields) {
            if (struct instanceof StructString) {
                StructString ss = (StructString) struct;
                // Copies exactly getLength bytes, so the string's toBytes must return at least
                // that many or arraycopy throws.
                System.arraycopy(ss.toBytes(), 0, orgData, aCount, ss.getLength());
                aCount += ss.getLength();
            } else if (struct instanceof StructByte) {// 1 byte
                StructByte fld = (StructByte) struct;
                orgData[aCount++] = fld.toBytes();
            } else if (struct instanceof StructChar) {// 1 byte
                StructChar fld = (StructChar) struct;
                orgData[aCount++] = fld.toBytes();
            } else if (struct instanceof StructBoolean) {// 1 byte
                StructBoolean fld = (StructBoolean) struct;
                orgData[aCount++] = fld.toBytes();
            } else if (struct instanceof StructShort) {// 2 byte
                StructShort fld = (StructShort) struct;
                // Multi-byte fields are written in the byte order each field was built with.
                System.arraycopy(fld.toBytes(), 0, orgData, aCount, 2);
                aCount += 2;
            } else if (struct instanceof StructInt) {// 4 byte
                StructInt fld = (StructInt) struct;
                System.arraycopy(fld.toBytes(), 0, orgData, aCount, 4);
                aCount += 4;
            } else if (struct instanceof StructDate) {// 4 byte
                StructDate fld = (StructDate) struct;
                System.arraycopy(fld.toBytes(), 0, orgData, aCount, 4);
                aCount += 4;
            } else if (struct instanceof StructFloat) {// 4 byte
                StructFloat fld = (StructFloat) struct;
                System.arraycopy(fld.toBytes(), 0, orgData, aCount, 4);
                aCount += 4;
            } else if (struct instanceof StructLong) {// 8 byte
                StructLong fld = (StructLong) struct;
                System.arraycopy(fld.toBytes(), 0, orgData, aCount, 8);
                aCount += 8;
            } else if (struct instanceof StructDouble) {// 8 byte
                StructDouble fld = (StructDouble) struct;
                System.arraycopy(fld.toBytes(), 0, orgData, aCount, 8);
                aCount += 8;
            } else if (struct instanceof StructMoney) {// 4 byte
                StructMoney fld = (StructMoney) struct;
                System.arraycopy(fld.toBytes(), 0, orgData, aCount, 4);
                aCount += 4;
            } else if (struct instanceof StructBigMoney) {// 8 byte
                StructBigMoney fld = (StructBigMoney) struct;
                System.arraycopy(fld.toBytes(), 0, orgData, aCount, 8);
                aCount += 8;
            } else if (struct instanceof StructShortMoney) {// 2 byte
                StructShortMoney fld = (StructShortMoney) struct;
                System.arraycopy(fld.toBytes(), 0, orgData, aCount, 2);
                aCount += 2;
            }

        }
        // The array is exactly sizeOf bytes long and has no header; ComprMsgPkt copies its first 4
        // bytes as its length prefix.
        return orgData;
    }

    public byte[] getByteArr(short iMsgCode) throws Exception {
        // The header holds the total length including its own 4 bytes, then the message code, each
        // written by TypeConverter.shortToByte without an explicit byte order.
        byte[] msgHdr = new byte[4];
        // For example, a 10-byte body gives msgLen 14 and a 14-byte result with the body at bytes
        // 4–13. The total must stay within 32767 for the short cast to keep it.
        short msgLen = (short) (this.sizeOf() + 4);
        System.arraycopy(TypeConverter.shortToByte(msgLen), 0, msgHdr, 0, 2);
        System.arraycopy(TypeConverter.shortToByte(iMsgCode), 0, msgHdr, 2, 2);

        byte byteData[] = new byte[msgLen];
        System.arraycopy(msgHdr, 0, byteData, 0, msgHdr.length);
        System.arraycopy(this.getByteArr(), 0, byteData, 4, msgLen - 4);
        return byteData;
    }

    /**
     * Adds fixed widths by type plus each string's getLength, so a short, an int and a string of
     * length 6 give 2 + 4 + 6 = 12.
     */
    public int sizeOf() {
        int size = 0;
        for (BaseStructure struct : fields) {
            if (struct instanceof StructString) {
                StructString ss = (StructString) struct;
                size += ss.getLength();
            } else if (struct instanceof StructByte || struct instanceof StructChar || struct instanceof StructBoolean) {// 1 byte
                size += 1;
            } else if (struct instanceof StructShort || struct instanceof StructShortMoney) {// 2 byte
                size += 2;
            } else if (struct instanceof StructInt || struct instanceof StructDate || struct instanceof StructFloat || struct instanceof StructMoney) {// 4 byte
                size += 4;
            } else if (struct instanceof StructLong || struct instanceof StructDouble || struct instanceof StructBigMoney) {// 8 byte
                size += 8;
            }
        }
        return size;
    }
}
