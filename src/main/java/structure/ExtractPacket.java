package structure;

/**
 * ExtractPacket collects chunks of source data into a fixed-size buffer
 */
public class ExtractPacket {

    private final byte[] eData;
    private int count = 0;

    public ExtractPacket(int packetSize) {
        this.eData = new byte[packetSize];
    }

    /*
     * srcData: Source Data
     * srcPos: Source Position from where it will start extraction
     * destLength: extraction length
     */
    public void ePacket(byte[] srcData, int srcPos, int destLength) throws Exception {
        // Appends at the running offset. Copying past packetSize throws and leaves count
        // unchanged.
        System.arraycopy(srcData, srcPos, eData, count, destLength);
        count = count + destLength;
    }

    /**
     * Returns the internal buffer itself. Bytes never filled stay zero.
     */
    public byte[] getExtractData() {
        return this.eData;
    }
    
}
