/*
 * Runs a MINA TCP acceptor and gives each accepted session its own WorkerSocket, which reassembles
 * and parses that session's incoming bytes. The workers are kept in a concurrent map keyed by
 * session. Outgoing data is framed by logic type for one client, for a chosen set of sessions, or
 * for all managed sessions. With COMMPRESSION_ENCRYPT, each session gets a fresh AES key at
 * creation; the key is sent to the client wrapped with a shared key-encryption helper, and later
 * messages to that session are encrypted with it. Idle sessions get heartbeats or are closed, and
 * closing removes the worker and notifies the server process.
 */
package lib;

import compressEncr.AESencrp;
import compressEncr.AESencrpForKeyEncryption;
import compressEncr.EncryptDecrypt;
import compressEncr.Htbt;
import compressEncr.SimpleEncHtbt;

import enums.ELogicType;
import enums.EMsgCodes;
import enums.ESocketAttribute;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.IoUtil;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

import structure.ComprMsgPkt;
import structure.custom.StructMobKeyExchange;

public class XtremServerHandler extends IoHandlerAdapter {

    private final TCPServerProcess sp;
    private NioSocketAcceptor acceptor;
    /**
     * Holds one parser per live session. Entries are added in sessionCreated and removed in
     * closeConnection.
     */
    private final Map<IoSession, WorkerSocket> workerSockets;
    private final ELogicType logicType;
    private boolean isHtbt;
    /**
     * Name of the session attribute checked when a send asks for app-active filtering. A session
     * without this attribute counts as active.
     */
    private final String APP_ACTIVE_TAG;
    private final String FIRED_DISCON_EVENT;
    /**
     * Created only for COMMPRESSION_ENCRYPT, and used only to wrap the per-session key message.
     */
    private AESencrpForKeyEncryption aesEncryptKey;
    private EncryptDecrypt simpleEncryption;

    public XtremServerHandler(TCPServerProcess sp, boolean isHtbt, String appActiveTag) {
        // Defaults to COMPRESSION logic.
        this(sp, ELogicType.COMPRESSION, isHtbt, appActiveTag);
    }

    public XtremServerHandler(TCPServerProcess sp, ELogicType logicType, boolean isHtbt, String appActiveTag) {
        this.sp = sp;
        this.logicType = logicType;
        this.isHtbt = isHtbt;
        this.APP_ACTIVE_TAG = appActiveTag;
        FIRED_DISCON_EVENT = "eventFired";
        workerSockets = new ConcurrentHashMap<>();
        simpleEncryption = new EncryptDecrypt();
        if (logicType == ELogicType.COMMPRESSION_ENCRYPT) {
            aesEncryptKey = new AESencrpForKeyEncryption();
        }
    }

    public void startServer(int port) {
        try {
            // Uses 16 I/O processors. A LoggingFilter runs ahead of this handler, and a 20-second
            // reader idle time drives sessionIdle.
            acceptor = new NioSocketAcceptor(16);
            acceptor.getFilterChain().addLast("logger", new LoggingFilter());
            acceptor.setHandler(this);
            acceptor.getSessionConfig().setReadBufferSize(1024 * 10);
            acceptor.getSessionConfig().setIdleTime(IdleStatus.READER_IDLE, 20);
            acceptor.getSessionConfig().setKeepAlive(true);
            acceptor.setReuseAddress(true);
            acceptor.bind(new InetSocketAddress(port));

            // listeningStarted is reported only after bind succeeds; a bind failure goes to
            // onError instead.
            sp.listeningStarted();

        } catch (IOException ex) {
            sp.onError("Error in startServer " + this.getClass().getName(), ex);
        }
    }

    public void stopServer() {
        try {
            // listeningStopped is reported only if both calls return normally.
            acceptor.dispose();
            acceptor.unbind();
            sp.listeningStopped();
        } catch (Exception ex) {
            sp.onError("Error in stopServer " + this.getClass().getName(), ex);
        }
    }

    public void closeConnection(IoSession session) {
        try {
            if (session != null) {
                // setAttributeIfAbsent returns null only when the flag was not yet set, so
                // firedEvent is false only on the first close call.
                boolean firedEvent = session.setAttributeIfAbsent(FIRED_DISCON_EVENT, true) != null;

                // A session that is still connected is always closed and reported. A disconnected
                // one is reported only on the first call. Example: sessionClosed followed by
                // exceptionCaught on a closed session gives a single socketDisconnected.
                if (session.isConnected() || !firedEvent) {
                    session.closeNow();
                    workerSockets.remove(session);
                    sp.socketDisconnected(session);
                    session.setAttribute(FIRED_DISCON_EVENT, true);
                }
            }
        } catch (Exception ex) {
            sp.onError("Error in closeConnection " + this.getClass().getName(), ex);
        }
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        try {
            if (message instanceof IoBuffer) {
                IoBuffer buffer = (IoBuffer) message;
                byte[] b = new byte[buffer.remaining()];
                buffer.get(b);
                // The worker exists from sessionCreated until closeConnection removes it. If it is
                // already gone, ws is null and the resulting exception is reported through
                // onError.
                WorkerSocket ws = workerSockets.get(session);
                ws.processData(session, b);
                buffer.free();
            }
        } catch (Exception e) {
            sp.onError("Error in messageReceived " + this.getClass().getName(), e);
        }
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        try {
            if (message instanceof IoBuffer) {
                IoBuffer buffer = (IoBuffer) message;
                byte[] b = new byte[buffer.remaining()];
                buffer.get(b);
                sp.dataSent(session, b);
                buffer.free();
            }
        } catch (Exception e) {
            sp.onError("Error in messageSent " + this.getClass().getName(), e);
        }
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        try {

            if (isHtbt) {
                // Closes only after more than three idle periods. With the 20-second idle time,
                // counts 1 to 3 send a heartbeat and count 4 closes the session.
                if (session.getIdleCount(status) > 3) {
                    closeConnection(session);
                } else if (logicType == ELogicType.NOCOMPRESSION_SIMPLE_ENCRYPT) {
                    // Passing false skips the app-active check. The simple-encrypt heartbeat is
                    // encrypted, while other types write the Htbt bytes unframed.
                    sendData(session, new SimpleEncHtbt().getHtBtByte(), false);
                } else {
                    sendDataToClient(session, new Htbt().getHtBtByte());
                }
            } else {
                // With heartbeats off, idle handling is left to the server process.
                sp.onSessionIdle(session, status);
            }
        } catch (Exception e) {
            sp.onError("Error in " + this.getClass().getName(), e);
        }
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {

        // Each session gets a fresh AES key, stored under ENCRYPT first so that getSendingData can
        // encrypt to that session. The key is then sent to the client.
        if (logicType == ELogicType.COMMPRESSION_ENCRYPT) {
            AESencrp aesSecurity = new AESencrp();
            aesSecurity.setKeyValue();
            session.setAttributeIfAbsent(ESocketAttribute.ENCRYPT.name, aesSecurity);
            sendSecurityKey(session, aesSecurity.getKeyValue());
        }
        // Registering the worker here means messageReceived finds it for any data on this session.
        workerSockets.put(session, new WorkerSocket(sp, logicType));
        sp.connectionAccepted(session);
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        try {
            closeConnection(session);
        } catch (Exception e) {
            sp.onError("Error in " + this.getClass().getName(), e);
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        try {
            sp.onError(session, "Error in exceptionCaught1" + this.getClass().getName() + " : ", new Exception(cause));
            closeConnection(session);
        } catch (Exception e) {
            sp.onError(session, "Error in exceptionCaught2" + this.getClass().getName(), e);
        }
    }

    @Override
    public void inputClosed(IoSession session) throws Exception {
        try {
            // inputClosed is reported through onError with a null exception and then handled as a
            // disconnect.
            sp.onError(session, "input closed" + this.getClass().getName(), null);
            closeConnection(session);
        } catch (Exception ex) {
            sp.onError("Error in inputClosed" + this.getClass().getName(), ex);
        }
    }

    private byte[] getSendingData(byte[] data) {
        return getSendingData(data, null);
    }

    /**
     * Returns an empty array when framing throws. It also returns an empty array for
     * COMMPRESSION_ENCRYPT when no session is given or the session has no ENCRYPT key.
     */
    private byte[] getSendingData(byte[] data, IoSession session) {
        byte byteToSend[] = new byte[0];
        try {
            switch (logicType) {
                case NOCOMPRESSION:
                case IPSTANOCOMPRESSION:
                case NOCOMMPRESSPACKETWITH_MSGCODELENGTH:
                    byteToSend = data;
                    break;
                case NOCOMPRESSION_SIMPLE_ENCRYPT:
                    byteToSend = simpleEncryption.encrypt(data);
                    break;
                case COMMPRESSION_ENCRYPT:
                    ComprMsgPkt msgPkt = new ComprMsgPkt();
                    byte[] comprData = msgPkt.getBytes(data);
                    if (session != null) {
                        Object aesEncrOb = session.getAttribute(ESocketAttribute.ENCRYPT.name);
                        if (aesEncrOb != null) {
                            AESencrp aesEnc = (AESencrp) aesEncrOb;
                            byteToSend = aesEnc.getEncryptBytes(comprData, (short) comprData.length);
                        }
                    }
                    break;
                default:
                    msgPkt = new ComprMsgPkt();
                    byteToSend = msgPkt.getBytes(data);
                    break;
            }

        } catch (Exception e) {
            sp.onError("Error in sendData " + this.getClass().getName() + " data length " + data.length, e);
        }
        return byteToSend;
    }

    public void setHtBt(boolean htBt) {
        isHtbt = htBt;
    }

    public void sendData(IoSession session, byte[] data, boolean checkForAppActive) {
        try {
            if (checkForAppActive) {
                // A missing APP_ACTIVE_TAG attribute defaults to true, so sessions without the tag
                // still receive data.
                boolean isAppActive = (Boolean) session.getAttribute(APP_ACTIVE_TAG, true);
                if (isAppActive) {
                    sendDataToClient(session, getSendingData(data, session));
                }
            } else {
                sendDataToClient(session, getSendingData(data, session));
            }
        } catch (Exception e) {
            sp.onError("Error in sendData " + this.getClass().getName() + " data length " + data.length, e);
        }
    }

    private void sendDataToClient(IoSession session, byte[] data) {
        try {
            IoBuffer newBuffer = IoBuffer.wrap(data);
            session.write(newBuffer);
            newBuffer.free();
        } catch (Exception e) {
            sp.onError("Error in sendData " + this.getClass().getName() + " data length " + data.length, e);
        }
    }

    public void sendDataToMultipleClients(byte[] data, Collection<IoSession> values, boolean checkForAppActive) {
        try {
            // A null payload or a null collection sends nothing. With app-active filtering, null
            // sessions and sessions tagged inactive are dropped before broadcasting.
            if (values != null && data != null) {
                if (checkForAppActive) {
                    ArrayList<IoSession> socketList = new ArrayList<IoSession>();
                    for (IoSession next : values) {
                        if (next != null) {
                            boolean isAppActive = (Boolean) next.getAttribute(APP_ACTIVE_TAG, true);
                            if (isAppActive) {
                                socketList.add(next);
                            }
                        }
                    }
                    broadcast(data, socketList);
                } else {
                    broadcast(data, values);
                }
            }
        } catch (Exception e) {
            sp.onError("Error in sendDataToMultipleClients " + this.getClass().getName() + " data length: " + data.length, e);
        }
    }

    public void sendToAll(byte[] data, boolean checkForAppActive) {
        try {
            if (acceptor != null) {
                sendDataToMultipleClients(data, acceptor.getManagedSessions().values(), checkForAppActive);
            }
        } catch (Exception e) {
            sp.onError("Error in sendToAll " + this.getClass().getName() + " data length " + data.length, e);
        }
    }

    /**
     * Builds the key-exchange structure with the ENCRYPTION message code and wraps it with
     * ComprMsgPkt. It is then encrypted with the shared aesEncryptKey rather than the session key
     * it carries.
     */
    private void sendSecurityKey(IoSession session, String keyValue) {
        try {
            StructMobKeyExchange keyExchange = new StructMobKeyExchange();
            keyExchange.pwdkey.setValue(keyValue);
            byte[] byteArrForInnerStruct = keyExchange.data.getByteArr(EMsgCodes.ENCRYPTION.value);
            ComprMsgPkt msgPkt = new ComprMsgPkt();
            byte[] comprData = msgPkt.getBytes(byteArrForInnerStruct);
            byte[] byteToSend = aesEncryptKey.getEncryptBytes(comprData, EMsgCodes.ENCRYPTION.value);
            sendDataToClient(session, byteToSend);
        } catch (Exception ex) {

            sp.onError("Error in sendSecurityKey " + this.getClass().getName(), ex);
        }
    }

    /**
     * This and getSessionList need startServer to have created the acceptor.
     */
    public int getSessionCount() {
        return acceptor.getManagedSessionCount();
    }

    public Collection<IoSession> getSessionList() {
        return acceptor.getManagedSessions().values();
    }

    /**
     * Under COMMPRESSION_ENCRYPT every session has its own key, so each session is framed and
     * written separately through sendData. Otherwise the payload is framed once and
     * IoUtil.broadcast writes the same buffer to every session in the collection.
     */
    private void broadcast(byte[] data, Collection<IoSession> values) throws Exception {
        if (logicType == ELogicType.COMMPRESSION_ENCRYPT) {
            // each session has its own key
            for (IoSession session : values) {
                sendData(session, data, false);
            }
            return;
        }
        IoBuffer newBuffer = IoBuffer.wrap(getSendingData(data));
        IoUtil.broadcast(newBuffer, values);
        newBuffer.free();
    }
}
