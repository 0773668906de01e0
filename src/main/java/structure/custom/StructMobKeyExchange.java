package structure.custom;

import structure.BaseStructure;
import structure.StructString;
import structure.StructValueSetter;

/**
 * Body of the key packet (EMsgCodes.ENCRYPTION) that carries a session's AES key to the client.
 */
public class StructMobKeyExchange {

    public StructString pwdkey;
    private BaseStructure[] fields;
    public StructValueSetter data;

    public StructMobKeyExchange() {
        initialize();
        data = new StructValueSetter(fields);
    }

    public StructMobKeyExchange(byte[] body) {
        initialize();
        data = new StructValueSetter(fields, body);
    }

    private void initialize() {
        // a 128 bit key in Base64
        pwdkey = new StructString("PwdKey", 24, "");

        fields = new BaseStructure[]{
            pwdkey
        };
    }
}
