package compressEncr;

/**
 * Heartbeat packet of 6 bytes: two header shorts, low byte first, and two empty bytes. The plain
 * heartbeat starts with 2, which no real packet of any framing can have in both header slots.
 */
public class Htbt {

    private final int first;
    private final int second;

    public Htbt() {
        this(2, 2);
    }

    protected Htbt(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public byte[] getHtBtByte() {
        return new byte[]{(byte) first, (byte) (first / 256), (byte) second, (byte) (second / 256), 0, 0};
    }

    /*
     * first, second: the buffer's two header shorts as its framing reads them
     */
    public boolean isHtBt(int first, int second, byte[] buffer) {
        return first == this.first && second == this.second && buffer.length >= 6;
    }
}
