/*
 * Feeds raw reads straight into the server's WorkerSocket and the client's XtremClientHandler for
 * each framing, without sockets, and checks what reaches the program. framed lets a real
 * XtremServerHandler write a message to a DummySession and takes back the bytes written, so both
 * receive paths are checked against the sending path. Tests cover a heartbeat ahead of a message,
 * messages cut across reads, and a read that opens with a zero length header.
 */
package lib;

import static lib.Recorder.APP_ACTIVE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import compressEncr.AESencrp;
import compressEncr.Htbt;

import enums.ELogicType;
import enums.ESocketAttribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.DummySession;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

// a receive loop that never ends fails its test
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ProcessReceivedDataTest {

    /**
     * The recording filter of Recorder.dummySession appends each write here, and framed removes
     * the last one.
     */
    private final List<byte[]> written = new ArrayList<>();
    private final DummySession session = Recorder.dummySession(written);

    /*
     * the bytes the server handler puts on the wire for a message
     */
    private byte[] framed(ELogicType logicType, byte[] message) throws Exception {
        // COMMPRESSION_ENCRYPT sends under the session's AES key. One is made the first time and
        // kept on the session that the receivers are also given.
        if (logicType == ELogicType.COMMPRESSION_ENCRYPT && session.getAttribute(ESocketAttribute.ENCRYPT.name) == null) {
            AESencrp aes = new AESencrp();
            aes.setKeyValue();
            session.setAttribute(ESocketAttribute.ENCRYPT.name, aes);
        }
        new XtremServerHandler(new Recorder(), logicType, false, APP_ACTIVE).sendData(session, message, false);
        return written.remove(written.size() - 1);
    }

    /**
     * Concatenates the parts in order. Each step grows the array and copies the part onto its new
     * tail.
     */
    private static byte[] join(byte[]... parts) {
        byte[] joined = new byte[0];
        for (byte[] part : parts) {
            joined = Arrays.copyOf(joined, joined.length + part.length);
            System.arraycopy(part, 0, joined, joined.length - part.length, part.length);
        }
        return joined;
    }

    @ParameterizedTest
    @EnumSource(value = ELogicType.class, names = "NOCOMPRESSION_SIMPLE_ENCRYPT", mode = EnumSource.Mode.EXCLUDE)
    void heartbeatBeforeAMessageIsDroppedAndOnlyTheMessageHandedOn(ELogicType logicType) throws Exception {
        byte[] message = Recorder.message(logicType, (short) 7, "after heartbeat", 7);
        byte[] read = join(new Htbt().getHtBtByte(), framed(logicType, message));

        Recorder server = new Recorder();
        new WorkerSocket(server, logicType).processData(session, read);
        Recorder client = new Recorder();
        new XtremClientHandler("client", "test", 1, 1, client, logicType, false).messageReceived(session, IoBuffer.wrap(read));

        for (Recorder process : List.of(server, client)) {
            Recorder.Received received = process.next();
            assertEquals(7, received.code());
            assertArrayEquals(Recorder.handedOn(logicType, message), received.data());
            assertTrue(process.received.isEmpty());
            assertEquals(List.of(), process.errors);
        }
        // Under NOCOMPRESSION exactly one write follows, and it is the 6 byte heartbeat itself.
        // framed has already taken the message bytes off the list.
        if (logicType == ELogicType.NOCOMPRESSION) {
            assertEquals(1, written.size());
            assertArrayEquals(new Htbt().getHtBtByte(), written.get(0));
        }
    }

    @ParameterizedTest
    @EnumSource(ELogicType.class)
    void messagesSplitOverReadsAreHandedOnOnceWhole(ELogicType logicType) throws Exception {
        byte[] first = Recorder.message(logicType, (short) 8, "first", 8);
        byte[] second = Recorder.message(logicType, (short) 9, "second", 9);
        byte[] secondFramed = framed(logicType, second);
        byte[] both = join(framed(logicType, first), secondFramed);
        // secondStart is where the second message begins. For example, with two 60 byte framed
        // messages the reads are bytes 0 to 62, 63 to 118 and 119.
        int secondStart = both.length - secondFramed.length;
        // the first read ends inside the second message's header, the next inside its body
        byte[][] reads = {
            Arrays.copyOfRange(both, 0, secondStart + 3),
            Arrays.copyOfRange(both, secondStart + 3, both.length - 1),
            Arrays.copyOfRange(both, both.length - 1, both.length)};

        Recorder server = new Recorder();
        Recorder client = new Recorder();
        WorkerSocket worker = new WorkerSocket(server, logicType);
        XtremClientHandler clientHandler = new XtremClientHandler("client", "test", 1, 1, client, logicType, false);
        for (int i = 0; i < reads.length; i++) {
            worker.processData(session, reads[i]);
            clientHandler.messageReceived(session, IoBuffer.wrap(reads[i]));
            for (Recorder process : List.of(server, client)) {
                // Read 0 completes the first message, so it must be handed on. Read 1 leaves the
                // second message one byte short, so nothing may come yet. Read 2 completes it.
                if (i != 1) {
                    Recorder.Received received = process.next();
                    assertArrayEquals(Recorder.handedOn(logicType, i == 0 ? first : second), received.data());
                }
                assertTrue(process.received.isEmpty());
                assertEquals(List.of(), process.errors);
            }
        }
    }

    @ParameterizedTest
    @EnumSource(value = ELogicType.class, names = {"NOCOMMPRESSPACKETWITH_MSGCODELENGTH", "IPSTANOCOMPRESSION"})
    void readWithAZeroLengthIsDroppedAndNothingHandedOn(ELogicType logicType) throws Exception {
        // Four zero bytes make a header whose length is 0. The receivers are expected to drop the
        // whole read, the message after it included, and report no error.
        byte[] read = join(new byte[4], Recorder.message(logicType, (short) 6, "after zero length", 6));

        Recorder server = new Recorder();
        new WorkerSocket(server, logicType).processData(session, read);
        Recorder client = new Recorder();
        new XtremClientHandler("client", "test", 1, 1, client, logicType, false).messageReceived(session, IoBuffer.wrap(read));

        for (Recorder process : List.of(server, client)) {
            assertTrue(process.received.isEmpty());
            assertEquals(List.of(), process.errors);
        }
    }
}
