package structure;

import compressEncr.CompressPacket;

/**
 * This class use for compress a byte Message. It also generate header of Compression details for buffer Use
 * only for ENCODING.
 */
public class ComprMsgPkt {
    
    public StructShort comprMsgLen, unComprMsgLen;
    private BaseStructure[] fields;
    public StructValueSetter svs;

    /**
     * Decodes the header from the first four bytes of data, compressed length first, then the
     * uncompressed length.
     */
    public ComprMsgPkt(byte[] data) throws Exception {
        initialize();
        svs = new StructValueSetter(fields, data);
    }

    public ComprMsgPkt() {
        initialize();
        svs = new StructValueSetter(fields);
    }

    private void initialize() {
        short def = 0;
        comprMsgLen = new StructShort("ComprMsgLen", def);
        unComprMsgLen = new StructShort("UnComprMsgLen", def);

        fields = new BaseStructure[]{
            comprMsgLen,
            unComprMsgLen
        };
    }
    
    public void clearData() {
        comprMsgLen.setValue(0);
        unComprMsgLen.setValue(0);
    }

    /**
     * 
     * @param data byte[] value
     * @return Return Compressed byte[] Message, or the original data if compression does not make it smaller
     * @throws Exception 
     */
    public byte[] getBytes(byte[] data) throws Exception {
        byte[] finalBytes = new byte[]{};
        // Null input gives an empty array and leaves both lengths as they were.
        if (data != null) {
            CompressPacket cp = new CompressPacket();
            byte[] cData = cp.compress(data);
            comprMsgLen.setValue(cData.length);
            unComprMsgLen.setValue(data.length);
            // When compression does not shrink the data, the raw bytes are sent and the header
            // then carries two equal lengths.
            if (cData.length >= data.length) {
                comprMsgLen.setValue(data.length);
                finalBytes = new byte[data.length + 4];
                // svs holds these same StructShort objects, so the lengths set above are what it
                // writes: two 2-byte shorts, four bytes in all.
                System.arraycopy(svs.getByteArr(), 0, finalBytes, 0, 4);
                System.arraycopy(data, 0, finalBytes, 4, data.length);
            } else {
                finalBytes = new byte[cData.length + 4];
                System.arraycopy(svs.getByteArr(), 0, finalBytes, 0, 4);
                System.arraycopy(cData, 0, finalBytes, 4, cData.length);
            }
        }
        return finalBytes;
    }
}
