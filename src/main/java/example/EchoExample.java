/*
 * Runs both ends of one framing in a single process to show a round trip. main starts the server,
 * connects a client and sends two messages, each built from a text field and a number field. The
 * server callback decodes each message, prints it and sends the same fields back under the same
 * code. The client callback prints each answer and counts down a latch. In COMMPRESSION_ENCRYPT,
 * main first waits for the session key packet before sending. The latches, logicType and server
 * are static, so main and both callbacks share them.
 */
package example;

import enums.ELogicType;
import enums.EMsgCodes;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lib.TCPClientProcess;
import lib.TCPServerProcess;
import lib.XtremClientHandler;
import lib.XtremServerHandler;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

import structure.BaseStructure;
import structure.StructInt;
import structure.StructString;
import structure.StructValueSetter;

/**
 * Starts a server and a client on 127.0.0.1 in one framing: the client sends two messages, the server
 * prints each and answers it, the client prints the answers.
 * Arguments: [ELogicType] [port] [text] [number]
 */
public class EchoExample {

    private static ELogicType logicType;
    private static XtremServerHandler server;
    /**
     * ClientProcess counts this down when the key packet arrives.
     */
    private static final CountDownLatch keyReceived = new CountDownLatch(1);
    /**
     * Holds one count per expected answer, so main waits for both before it disconnects.
     */
    private static final CountDownLatch answers = new CountDownLatch(2);

    public static void main(String[] args) throws Exception {
        // Without arguments this uses COMPRESSION, port 9000, the text hello and the number 42. A
        // framing name that is not in the enum throws IllegalArgumentException.
        logicType = ELogicType.valueOf(args.length > 0 ? args[0] : "COMPRESSION");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9000;
        String text = args.length > 2 ? args[2] : "hello";
        int number = args.length > 3 ? Integer.parseInt(args[3]) : 42;

        server = new XtremServerHandler(new ServerProcess(), logicType, false, "appActive");
        server.startServer(port);
        XtremClientHandler client = new XtremClientHandler("echo", "example client", 1, 1, new ClientProcess(), logicType, false);
        client.connect("echo", "127.0.0.1", port);
        if (logicType == ELogicType.COMMPRESSION_ENCRYPT) {
            // The timed wait returns after five seconds even if no key came, and sending goes on
            // either way. The same holds for the wait on answers below.
            keyReceived.await(5, TimeUnit.SECONDS);
        }
        client.sendData(message(101, fields(text, number)));
        client.sendData(message(102, fields(text + " again", number + 1)));
        answers.await(5, TimeUnit.SECONDS);

        client.disconnect();
        server.stopServer();
        // System.exit ends the process even if other threads are still running.
        System.exit(0);
    }

    private static BaseStructure[] fields(String text, int number) {
        // The text takes a fixed 32 bytes and the number 4 bytes. read builds the same layout to
        // decode answers.
        return new BaseStructure[]{new StructString("Text", 32, text), new StructInt("Number", number)};
    }

    private static byte[] message(int code, BaseStructure[] fields) throws Exception {
        byte[] message = new StructValueSetter(fields).getByteArr((short) code);
        if (logicType == ELogicType.IPSTANOCOMPRESSION) {
            // code first: swap the header's two shorts
            byte[] header = Arrays.copyOf(message, 4);
            // The header is copied first because moving bytes 2..3 onto 0..1 in place would
            // overwrite the first short before it reaches 2..3.
            System.arraycopy(header, 2, message, 0, 2);
            System.arraycopy(header, 0, message, 2, 2);
        }
        return message;
    }

    /*
     * the fields of a received message; these framings hand on the whole message, the others its body
     */
    private static BaseStructure[] read(byte[] data) {
        // For these framings the message still starts with its four header bytes, so the copy
        // below begins at offset 4.
        boolean whole = logicType == ELogicType.NOCOMMPRESSPACKETWITH_MSGCODELENGTH || logicType == ELogicType.IPSTANOCOMPRESSION
                || logicType == ELogicType.IPSTACOMPRESSION || logicType == ELogicType.COMMPRESSPACKETWITH_MSGCODELENGTH;
        // These are fresh fields with blank defaults. The StructValueSetter constructor fills them
        // from the bytes, and the setter itself is not kept.
        BaseStructure[] fields = fields("", 0);
        new StructValueSetter(fields, whole ? Arrays.copyOfRange(data, 4, data.length) : data);
        return fields;
    }

    private static String show(int code, BaseStructure[] fields) {
        // The casts rely on the order set up in fields: text first, then number.
        return "code " + code + ", text \"" + ((StructString) fields[0]).getValue() + "\", number " + ((StructInt) fields[1]).getValue();
    }

    private static class ServerProcess implements TCPServerProcess {

        public void onDataReceived(IoSession socket, byte[] bytData, int iMsgCode) {
            try {
                BaseStructure[] fields = read(bytData);
                System.out.println("server got " + show(iMsgCode, fields));
                // The answer reuses the received code and the decoded fields. For
                // IPSTANOCOMPRESSION, message swaps the header again.
                server.sendData(socket, message(iMsgCode, fields), false);
            } catch (Exception e) {
                // Failures in decoding or sending are printed through this class's own onError
                // instead of being thrown back to the caller.
                onError("answer", e);
            }
        }

        public void onError(String sName, Exception error) {
            System.out.println("server error: " + sName + " " + error);
        }

        public void listeningStarted() {
            System.out.println("server listening, " + logicType);
        }

        public void listeningStopped() {
            System.out.println("server stopped");
        }

        public void connectionAccepted(IoSession socket) {
        }

        public void socketDisconnected(IoSession socket) {
        }

        public void dataSent(IoSession socket, byte[] data) {
        }

        public void onError(IoSession socket, String sName, Exception error) {
        }

        public void createLog(IoSession socket, String sLogInfo) {
        }

        public void onSessionIdle(IoSession lSession, IdleStatus status) {
        }
    }

    private static class ClientProcess implements TCPClientProcess {

        public void onDataReceived(byte[] bytData, int iMsgCode) {
            // In COMMPRESSION_ENCRYPT the key packet arrives here with the code ENCRYPTION. It is
            // only counted, not decoded as message fields.
            if (iMsgCode == EMsgCodes.ENCRYPTION.value) {
                System.out.println("client got the session key");
                keyReceived.countDown();
            } else {
                System.out.println("client got " + show(iMsgCode, read(bytData)));
                answers.countDown();
            }
        }

        public void onError(String sName, Exception error) {
            System.out.println("client error: " + sName + " " + error);
        }

        public void socketConnected() {
            System.out.println("client connected");
        }

        public void socketNotAvailable() {
            System.out.println("client: nothing listens there");
        }

        public void socketDisconnected() {
            System.out.println("client disconnected");
        }

        public void dataSent(byte[] data) {
        }

        public void dataSendingFailed(byte[] data) {
        }

        public void createLog(String sLogInfo) {
        }
    }
}
