package compressEncr;

/**
 * Heartbeat of NOCOMPRESSION_SIMPLE_ENCRYPT: a regular 6 byte packet of that framing, length 6 first, then its code.
 */
public class SimpleEncHtbt extends Htbt {

    public SimpleEncHtbt() {
        super(6, 0xFFFF);
    }
}
