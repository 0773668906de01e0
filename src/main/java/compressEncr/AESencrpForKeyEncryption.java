package compressEncr;

/**
 * AES under a key fixed in the code, the same at both ends: it carries only the session key.
 */
public class AESencrpForKeyEncryption extends AESencrp {

    private static final String KEY_EXCHANGE_KEY = "WHRyZW1LZXlFeGNoYW5nZQ==";

    public AESencrpForKeyEncryption() {
        setKeyValue(KEY_EXCHANGE_KEY);
    }
}
