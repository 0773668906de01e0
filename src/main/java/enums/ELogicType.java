package enums;

/**
 * The framings a server and its clients agree on: how a message is put on the wire.
 */
public enum ELogicType {
    NOCOMPRESSION,
    NOCOMMPRESSPACKETWITH_MSGCODELENGTH,
    IPSTANOCOMPRESSION,
    IPSTACOMPRESSION,
    NOCOMPRESSION_SIMPLE_ENCRYPT,
    COMMPRESSION_ENCRYPT,
    COMMPRESSPACKETWITH_MSGCODELENGTH,
    COMPRESSION
}
