/*
 * Test double for both process interfaces that turns handler callbacks into entries the tests
 * read: connection events as strings, messages as Received records, accepted sessions, and
 * reported errors. Static helpers build messages as a program would and give the bytes a receiver
 * should hand on. Other helpers find a free port, run two threads in lockstep, and make a
 * socketless session that records its writes. next and await each wait up to 5 seconds per poll
 * and fail the test when nothing comes.
 */
package lib;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import enums.ELogicType;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;

import structure.BaseStructure;
import structure.StructInt;
import structure.StructString;
import structure.StructValueSetter;

/**
 * A program's server or client process for the tests: records what the handlers report.
 */
public class Recorder implements TCPServerProcess, TCPClientProcess {

    /**
     * Session attribute name given to XtremServerHandler. Tests set it to false on a session to
     * mark its client inactive.
     */
    static final String APP_ACTIVE = "appActive";

    record Received(IoSession session, int code, byte[] data) {
    }

    /**
     * Blocking queues and copy-on-write lists are used because handler callbacks run on I/O
     * threads while the test thread reads them.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    final BlockingQueue<Received> received = new LinkedBlockingQueue<>();
    final List<IoSession> sessions = new CopyOnWriteArrayList<>();
    final List<String> errors = new CopyOnWriteArrayList<>();

    Received next() throws InterruptedException {
        Received next = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(next, "nothing received");
        return next;
    }

    /**
     * Skips other events until the named one arrives. Each poll waits up to 5 seconds, so a steady
     * run of unrelated events keeps it waiting.
     */
    void await(String event) throws InterruptedException {
        String next;
        do {
            next = events.poll(5, TimeUnit.SECONDS);
            assertNotNull(next, event + " not reported");
        } while (!next.equals(event));
    }

    /**
     * Binding port 0 on loopback lets the system choose a port. The socket is closed again and
     * only the number is returned.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /*
     * a message as a program builds it: a text and a number after the header; IPSTANOCOMPRESSION puts the code first
     */
    static byte[] message(ELogicType logicType, short code, String text, int number) throws Exception {
        // The body is a 40 byte text and a 4 byte int. getByteArr puts a 4 byte header before it:
        // the length first, then the code, as StructureTest checks.
        BaseStructure[] fields = {new StructString("Text", 40, text), new StructInt("Number", number)};
        byte[] message = new StructValueSetter(fields).getByteArr(code);
        // For IPSTANOCOMPRESSION the two header shorts swap places, so bytes L0 L1 C0 C1 become C0
        // C1 L0 L1 and the code comes first.
        if (logicType == ELogicType.IPSTANOCOMPRESSION) {
            byte[] header = Arrays.copyOf(message, 4);
            System.arraycopy(header, 2, message, 0, 2);
            System.arraycopy(header, 0, message, 2, 2);
        }
        return message;
    }

    /*
     * what onDataReceived gets of a message: the whole message in some framings, else its body
     */
    static byte[] handedOn(ELogicType logicType, byte[] message) {
        // These four framings hand on the message with its header. All others hand on what follows
        // the 4 header bytes.
        switch (logicType) {
            case NOCOMMPRESSPACKETWITH_MSGCODELENGTH:
            case IPSTANOCOMPRESSION:
            case IPSTACOMPRESSION:
            case COMMPRESSPACKETWITH_MSGCODELENGTH:
                return message;
            default:
                return Arrays.copyOfRange(message, 4, message.length);
        }
    }

    public interface Step {
        void run(int thread, int i) throws Exception;
    }

    /*
     * runs step(thread, i) for each i below count on two threads that meet before each step, so that both steps run at once
     */
    public static void inStep(int count, Step step) throws Exception {
        // arrived counts arrivals of both threads over all steps. Before step i a thread spins
        // until the count reaches 2*(i+1), meaning both have arrived. At i=0 each waits for 2, at
        // i=1 for 4.
        AtomicInteger arrived = new AtomicInteger();
        ExecutorService threads = Executors.newFixedThreadPool(2);
        try {
            List<Future<Object>> done = new ArrayList<>();
            for (int t = 0; t < 2; t++) {
                int thread = t;
                done.add(threads.submit(() -> {
                    for (int i = 0; i < count; i++) {
                        arrived.incrementAndGet();
                        // Checking the interrupt lets shutdownNow end the spin when the partner
                        // thread has stopped.
                        while (arrived.get() < 2 * (i + 1) && !Thread.interrupted()) {
                            Thread.onSpinWait();
                        }
                        step.run(thread, i);
                    }
                    return null;
                }));
            }
            for (Future<Object> thread : done) {
                // get rethrows a failed step's exception wrapped in ExecutionException, and gives
                // up after 10 seconds, so a stuck step fails the test instead of hanging it.
                thread.get(10, TimeUnit.SECONDS);
            }
        } finally {
            threads.shutdownNow();
        }
    }

    /*
     * a session without a socket that keeps the bytes written to it
     */
    static DummySession dummySession(List<byte[]> written) {
        DummySession session = new DummySession();
        session.getFilterChain().addLast("written", new IoFilterAdapter() {
            @Override
            public void filterWrite(NextFilter nextFilter, IoSession s, WriteRequest writeRequest) throws Exception {
                // Reading through a duplicate leaves the original buffer's position unchanged for
                // the filters after this one, and the request is then passed on.
                IoBuffer buffer = (IoBuffer) writeRequest.getMessage();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.duplicate().get(bytes);
                written.add(bytes);
                nextFilter.filterWrite(s, writeRequest);
            }
        });
        return session;
    }

    @Override
    public void listeningStarted() {
        events.add("listeningStarted");
    }

    @Override
    public void listeningStopped() {
        events.add("listeningStopped");
    }

    @Override
    public void connectionAccepted(IoSession socket) {
        sessions.add(socket);
    }

    @Override
    public void socketDisconnected(IoSession socket) {
        // The server-side disconnect is recorded as "sessionDisconnected", which keeps it apart
        // from the client's "socketDisconnected".
        events.add("sessionDisconnected");
    }

    @Override
    public void onDataReceived(IoSession socket, byte[] bytData, int iMsgCode) {
        received.add(new Received(socket, iMsgCode, bytData));
    }

    @Override
    public void dataSent(IoSession socket, byte[] data) {
    }

    @Override
    public void onError(String sName, Exception error) {
        errors.add(sName + ": " + error);
    }

    @Override
    public void onError(IoSession socket, String sName, Exception error) {
    }

    @Override
    public void createLog(IoSession socket, String sLogInfo) {
    }

    @Override
    public void onSessionIdle(IoSession lSession, IdleStatus status) {
    }

    @Override
    public void socketConnected() {
        events.add("socketConnected");
    }

    @Override
    public void socketNotAvailable() {
        events.add("socketNotAvailable");
    }

    @Override
    public void socketDisconnected() {
        events.add("socketDisconnected");
    }

    /**
     * Client-side deliveries carry no session, so Received.session is null for them.
     */
    @Override
    public void onDataReceived(byte[] bytData, int iMsgCode) {
        received.add(new Received(null, iMsgCode, bytData));
    }

    @Override
    public void dataSent(byte[] data) {
        events.add("dataSent");
    }

    @Override
    public void dataSendingFailed(byte[] data) {
        events.add("dataSendingFailed");
    }

    @Override
    public void createLog(String sLogInfo) {
    }
}
