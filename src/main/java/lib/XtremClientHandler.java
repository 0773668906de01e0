/*
 * Drives one outbound TCP connection with Apache MINA. connect builds a connector once and blocks
 * until a session exists, after which MINA calls the handler methods on that session. Incoming
 * buffers are copied out, joined with leftover bytes in cfdBytes and parsed by
 * ProcessReceivedData, whose callbacks are forwarded to the TCPClientProcess. Outgoing data is
 * framed according to the logic type: sent as is, simply encrypted, wrapped by ComprMsgPkt, or
 * wrapped and AES-encrypted with a key stored on the session. Reader-idle events send heartbeats
 * and, after repeated idling, close the session. A per-session flag suppresses the disconnect
 * callback for a session that is already marked and no longer connected.
 */
package lib;

import compressEncr.AESencrp;
import compressEncr.AESencrpForKeyEncryption;
import compressEncr.EncryptDecrypt;
import compressEncr.Htbt;
import compressEncr.SimpleEncHtbt;

import enums.ELogicType;
import enums.ESocketAttribute;

import java.net.InetSocketAddress;
import java.util.Collection;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

import structure.ComprMsgPkt;

public class XtremClientHandler extends IoHandlerAdapter implements ProcessRecdDataEvents {

    private final TCPClientProcess cp;
    private final String className;
    /**
     * Set to an empty array by both constructors. It must stay non-null, because processBytesRecd
     * locks on it.
     */
    private byte cfdBytes[] = null;
    private final ELogicType logicType;
    /**
     * The session used for every send. It is set by sessionCreated and again once connect obtains
     * the session.
     */
    private IoSession tcpConnector;
    private NioSocketConnector nioConnector;
    private final String ClientName;
    private boolean isHtBt;
    /**
     * Session attribute key recording whether the disconnect callback has fired. sessionCreated
     * seeds it with false.
     */
    private final String FIRED_DISCON_EVENT;

    /**
     * Defaults to COMPRESSION logic with heartbeats enabled.
     */
    public XtremClientHandler(String Name, String description, int corePoolSize, int maximumPoolSize, TCPClientProcess cp) {
        this.className = this.getClass().getName();
        this.cp = cp;
        logicType = ELogicType.COMPRESSION;
        cfdBytes = new byte[0];
        this.ClientName = Name;
        this.isHtBt = true;
        FIRED_DISCON_EVENT = "eventFired";

    }

    public XtremClientHandler(String Name, String description, int corePoolSize, int maximumPoolSize, TCPClientProcess cp, ELogicType logicType, boolean isHtBt) {
        this.className = this.getClass().getName();
        this.cp = cp;
        this.logicType = logicType;
        cfdBytes = new byte[0];
        this.ClientName = Name;
        this.isHtBt = isHtBt;
        FIRED_DISCON_EVENT = "eventFired";

    }

    public void setIsHtBt(boolean isHtBT) {
        this.isHtBt = isHtBT;
    }

    /**
     * Closes every session the connector manages immediately. A failure on one session is printed
     * and the loop moves on to the rest. The connector itself is kept, so a later connect reuses
     * it.
     */
    public void disconnect() {
        System.out.println("disconnect");
        try {
            if (nioConnector != null) {
                Collection<IoSession> values = nioConnector.getManagedSessions().values();
                for (IoSession session : values) {
                    try {
                        session.closeNow();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        } catch (Exception ex) {
            cp.onError("Error in disconnectServer " + this.getClass().getName(), ex);
        }
    }

    public void connect(String Name, String remoteHostIP, int remoteHostPort) {
        try {
            cp.createLog(ClientName + " Connect method called");
            // The connector is configured only on the first call. A 15-second reader idle time
            // makes MINA call sessionIdle, which drives heartbeats, and attempts time out after 5
            // seconds.
            if (nioConnector == null) {
                nioConnector = new NioSocketConnector(8);
                this.nioConnector.setHandler(this);
                nioConnector.getSessionConfig().setKeepAlive(true);
                this.nioConnector.getSessionConfig().setReadBufferSize(1024 * 10);
                nioConnector.getSessionConfig().setIdleTime(IdleStatus.READER_IDLE, 15);
                nioConnector.getSessionConfig().setReuseAddress(true);
                nioConnector.setConnectTimeoutMillis(5000);
            }

            // Blocks until the attempt succeeds or fails. getSession throws when the connection
            // failed, which lands in the catch and reports socketNotAvailable.
            ConnectFuture future = nioConnector.connect(new InetSocketAddress(remoteHostIP, remoteHostPort));
            future.awaitUninterruptibly();
            tcpConnector = future.getSession();
        } catch (Exception e) {
            cp.onError("Error in connectServer ", e);
            cp.socketNotAvailable();

        }
    }

    /**
     * Returns false until a session has been obtained.
     */
    public boolean isConnected() {
        if (tcpConnector != null) {
            return tcpConnector.isConnected();
        }
        return false;
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        try {
            if (message instanceof IoBuffer) {
                IoBuffer buffer = (IoBuffer) message;
                // Copies the readable bytes into a fresh array before the buffer is freed, so the
                // parser works on its own copy.
                byte[] b = new byte[buffer.remaining()];
                buffer.get(b);
                processBytesRecd(session, b);
                buffer.free();
            }
        } catch (Exception e) {
            cp.onError("Error in messageReceived " + this.getClass().getName(), e);
        }
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        try {
            if (message instanceof IoBuffer) {
                IoBuffer buffer = (IoBuffer) message;
                byte[] b = new byte[buffer.remaining()];
                buffer.get(b);
                cp.dataSent(b);

                buffer.free();
            }
        } catch (Exception e) {
            cp.onError("Error in messageSent " + this.getClass().getName(), e);
        }
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        try {
            // Idle events are ignored when heartbeats are off. Example: counts 1 and 2 of
            // consecutive 15-second reader idles send a heartbeat, and count 3 closes the session.
            if (isHtBt) {
                int idleC = session.getIdleCount(status);
                if (idleC >= 3) {
                    cp.createLog("IDLE CLOSE : ");
                    closeConnection(session);
                } else {
                    // The simple-encrypt heartbeat goes through sendData so that it is encrypted.
                    // For other logic types the Htbt bytes are written unframed.
                    if (logicType == ELogicType.NOCOMPRESSION_SIMPLE_ENCRYPT) {
                        sendData(new SimpleEncHtbt().getHtBtByte());
                    } else {
                        sendDataToServer(new Htbt().getHtBtByte());
                    }
                }
            }
        } catch (Exception e) {
            cp.onError("Error in " + this.getClass().getName(), e);
        }
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {
        try {
            tcpConnector = session;
            // Places an AESencrpForKeyEncryption on the session under ENCRYPT_KEY. sendData
            // instead reads the ENCRYPT attribute, which must be set before encrypted sends
            // succeed.
            if (logicType == ELogicType.COMMPRESSION_ENCRYPT) {
                tcpConnector.setAttribute(ESocketAttribute.ENCRYPT_KEY.name, new AESencrpForKeyEncryption());
            }

            // Seeds the flag with false so that replaceAttribute(false, true) in closeConnection
            // can succeed once.
            session.setAttribute(FIRED_DISCON_EVENT, false);
            cp.socketConnected();
        } catch (Exception e) {
            cp.onError("Error in " + className, e);
        }
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        try {
            closeConnection(session);
        } catch (Exception e) {
            cp.onError("Error in " + this.getClass().getName(), e);
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        closeConnection(session);
    }

    public void closeConnection(IoSession session) {
        try {
            if (session != null) {
                // replaceAttribute succeeds only while the flag is still false, so firedEvent is
                // true when an earlier close already set it.
                boolean firedEvent = !session.replaceAttribute(FIRED_DISCON_EVENT, false, true);

                // A session that is still connected is always closed and reported. A disconnected
                // one is reported only if this call flipped the flag.
                if (session.isConnected() || !firedEvent) {
                    session.setAttribute(FIRED_DISCON_EVENT, true);
                    session.closeNow();
                    cp.socketDisconnected();
                }
            }
        } catch (Exception e) {
            cp.onError("Error in OnDisconnect" + className, e);
        }

    }

    /**
     * Errors are reported here and then rethrown, so sendData also reports the failure through
     * dataSendingFailed.
     */
    private void sendDataToServer(byte[] data) throws Exception {
        try {
            IoBuffer newBuffer = IoBuffer.wrap(data);
            tcpConnector.write(newBuffer);
            newBuffer.free();
        } catch (Exception e) {
            cp.onError("Error in sendData " + this.getClass().getName() + " data length " + data.length, e);
            throw e;
        }
    }

    /**
     * Frames the payload according to the logic type. Any failure is reported through onError and
     * dataSendingFailed instead of dataSent.
     */
    public void sendData(byte[] data) {
        try {
            switch (logicType) {
                case NOCOMPRESSION:
                case IPSTANOCOMPRESSION:
                case NOCOMMPRESSPACKETWITH_MSGCODELENGTH:
                    sendDataToServer(data);
                    break;
                case NOCOMPRESSION_SIMPLE_ENCRYPT:
                    byte encArr[] = new EncryptDecrypt().encrypt(data);
                    sendDataToServer(encArr);
                    break;
                case COMMPRESSION_ENCRYPT:
                    ComprMsgPkt msgPkt = new ComprMsgPkt();
                    byte[] comprData = msgPkt.getBytes(data);
                    // The AES session key is read from the ENCRYPT attribute. Until it is set,
                    // sending throws and the data is reported as failed.
                    AESencrp aesEncrp = (AESencrp) tcpConnector.getAttribute(ESocketAttribute.ENCRYPT.name);
                    if (aesEncrp != null) {
                        byte[] byteToSend = aesEncrp.getEncryptBytes(comprData, (short) comprData.length);
                        sendDataToServer(byteToSend);
                    } else {
                        throw new IllegalStateException("session key not received yet");
                    }
                    break;
                // Every other logic type, COMPRESSION included, is wrapped by ComprMsgPkt without
                // encryption.
                default:
                    msgPkt = new ComprMsgPkt();
                    byte[] cData = msgPkt.getBytes(data);
                    sendDataToServer(cData);
                    break;

            }
            // dataSent receives the original payload, not the framed bytes.
            cp.dataSent(data);
        } catch (Exception ex) {
            cp.onError("Error in sendData: " + className + "data length: " + data.length, ex);
            cp.dataSendingFailed(data);
        }
    }

    /**
     * Uses the same carry-over scheme as WorkerSocket. Example: 2 leftover bytes plus a 6-byte
     * read form an 8-byte buffer and the leftover is cleared. Whatever the parser returns becomes
     * the next leftover.
     */
    private void processBytesRecd(IoSession connectors, byte[] data) {
        try {

            byte[] bytesRecd = new byte[0];
            synchronized (cfdBytes) {
                if (cfdBytes.length > 0) {
                    bytesRecd = new byte[cfdBytes.length + data.length];
                    System.arraycopy(cfdBytes, 0, bytesRecd, 0, cfdBytes.length);
                    System.arraycopy(data, 0, bytesRecd, cfdBytes.length, data.length);
                    cfdBytes = new byte[0];
                } else {
                    bytesRecd = new byte[data.length];
                    System.arraycopy(data, 0, bytesRecd, 0, data.length);
                }
            }

            ProcessReceivedData prd = new ProcessReceivedData(this, logicType);
            cfdBytes = prd.processBytesRecdClient(connectors, bytesRecd);

        } catch (Exception e) {
            cp.onError("Error in processBytesRecd: " + className + "data length: " + data.length, e);
        }
    }

    @Override
    public void onError(String M, Exception E) {
        cp.onError(M, E);
    }

    @Override
    public void onDataReceived(IoSession connectors, byte[] bytesRecd, int iMsgCode) {
        // The session argument is dropped; the client process receives only the bytes and the
        // message code.
        cp.onDataReceived(bytesRecd, iMsgCode);
    }

    @Override
    public void createLog(IoSession connectors, String message) {
        cp.createLog(message);
    }
}
