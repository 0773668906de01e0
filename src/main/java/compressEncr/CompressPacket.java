/*
 * Compresses bytes with zlib through Deflater and restores them with Inflater. compress records
 * its output size in compressedDataLength so a caller can send it with the packet. decompress
 * needs both that compressed length and the original length to size its result.
 */
package compressEncr;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compresses a packet with zlib and restores it
 */
public class CompressPacket {

    public int compressedDataLength;

    public byte[] compress(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        compressedDataLength = out.size();
        return out.toByteArray();
    }

    public byte[] decompress(byte[] data, int compressedLength, int uncompressedLength) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data, 0, compressedLength);
        byte[] result = new byte[uncompressedLength];
        // A single inflate call fills at most uncompressedLength bytes, and any shorter result
        // raises DataFormatException.
        int count = inflater.inflate(result);
        inflater.end();
        if (count != uncompressedLength) {
            throw new DataFormatException("got " + count + " of " + uncompressedLength + " bytes");
        }
        return result;
    }
}
