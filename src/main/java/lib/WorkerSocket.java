/*
 * Buffers the byte stream of one server session. Each chunk handed in is joined to the leftover
 * bytes stored on the session, then passed to a ProcessReceivedData parser. The bytes the parser
 * returns are stored back on the session for the next read. Callbacks from the parser (messages,
 * errors, log lines) are relayed to the TCPServerProcess.
 */
package lib;

import enums.ELogicType;
import enums.ESocketAttribute;

import java.util.LinkedList;
import java.util.List;

import org.apache.mina.core.session.IoSession;

public class WorkerSocket implements ProcessRecdDataEvents {

    private List queue = new LinkedList();
    private TCPServerProcess cp;
    private final ELogicType logicType;
    /**
     * Leftover bytes for the session being handled. This field is reloaded from the session
     * attribute on each call, so the attribute, not the field, carries bytes between reads.
     */
    private byte cfdBytes[] = new byte[0];

    public WorkerSocket(TCPServerProcess cp, ELogicType logicType) {
        this.cp = cp;
        this.logicType = logicType;
    }

    public void processData(IoSession socket, byte[] bytesRecd) {
        try {
            processBytesRecd(socket, bytesRecd);
        } catch (Exception e) {
            // Any exception from the inner step is reported here along with the length of the
            // chunk.
            cp.onError("bytesRecd length:" + bytesRecd.length + " Error in process data:" + this.getClass().getName(), e);
        }
    }

    private void processBytesRecd(IoSession socket, byte[] data) {
        try {
            byte[] bytesRecd = null;

            // bytes left over from the previous read are kept on the session
            Object cfdB = socket.getAttribute(ESocketAttribute.CFDBYTE.name);
            if (cfdB != null) {
                cfdBytes = (byte[]) cfdB;
            }

            // Example: 3 stored bytes plus a 5-byte read give an 8-byte buffer with the stored
            // bytes first, so data split across reads is rebuilt in order.
            if (cfdBytes.length > 0) {
                bytesRecd = new byte[cfdBytes.length + data.length];
                System.arraycopy(cfdBytes, 0, bytesRecd, 0, cfdBytes.length);
                System.arraycopy(data, 0, bytesRecd, cfdBytes.length, data.length);

                cfdBytes = new byte[0];
            } else {
                bytesRecd = new byte[data.length];
                System.arraycopy(data, 0, bytesRecd, 0, data.length);
            }

            ProcessReceivedData prd = new ProcessReceivedData(this, logicType);
            // The returned bytes become the new carry-over. Writing them to the session attribute
            // is what lets the next read see them, because the field is overwritten from the
            // attribute at the top of this method.
            cfdBytes = prd.processBytesRecdServer(socket, bytesRecd);
            socket.setAttribute(ESocketAttribute.CFDBYTE.name, cfdBytes);

        } catch (Exception e) {
            onError("Error in processBytesRecd: " + this.getClass().getName() + " data length:" + data.length, e);
        }
    }

    @Override
    public void onDataReceived(IoSession socket, byte[] bytes, int iMsgCode) {
        cp.onDataReceived(socket, bytes, iMsgCode);
    }

    @Override
    public void onError(String message, Exception E) {
        cp.onError(message, E);
    }

    @Override
    public void createLog(IoSession socket, String message) {
        cp.createLog(socket, message);
    }
}
