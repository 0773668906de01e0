package enums;

/**
 * Message codes the library itself uses. ENCRYPTION stands where an encrypted packet carries its
 * compressed length (at least 8), so that the key packet can be told apart.
 */
public enum EMsgCodes {
    ENCRYPTION((short) 1);

    public final short value;

    EMsgCodes(short value) {
        this.value = value;
    }
}
