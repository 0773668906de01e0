package enums;

/**
 * Keys of the attributes the library keeps on an IoSession.
 */
public enum ESocketAttribute {
    CFDBYTE("cfdBytes"),
    ENCRYPT("encrypt"),
    ENCRYPT_KEY("encryptKey");

    public final String name;

    ESocketAttribute(String name) {
        this.name = name;
    }
}
