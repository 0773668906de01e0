/*
 * Runs XtremServerHandler and XtremClientHandler against each other over loopback TCP, with a
 * Recorder standing in for each program. The tests cover a round trip in every framing, broadcasts
 * that skip inactive sessions, connection events, restarting on the same port, closes racing
 * between program and MINA threads, sends that cannot go out, and the idle heartbeat of the simply
 * encrypted framing. The tests that exchange messages stop the client and the server in finally.
 */
package lib;

import static lib.Recorder.APP_ACTIVE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import enums.ELogicType;
import enums.EMsgCodes;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class XtremHandlersTest {

    @ParameterizedTest
    @EnumSource(ELogicType.class)
    void serverAndClientExchangeMessages(ELogicType logicType) throws Exception {
        Recorder server = new Recorder();
        Recorder client = new Recorder();
        int port = Recorder.freePort();
        XtremServerHandler serverHandler = new XtremServerHandler(server, logicType, false, APP_ACTIVE);
        serverHandler.startServer(port);
        XtremClientHandler clientHandler = new XtremClientHandler("client", "test", 1, 1, client, logicType, false);
        clientHandler.connect("client", "127.0.0.1", port);
        try {
            // Under COMMPRESSION_ENCRYPT the client first hands on the key packet with code
            // EMsgCodes.ENCRYPTION. It is taken off here so that the codes below line up.
            if (logicType == ELogicType.COMMPRESSION_ENCRYPT) {
                assertEquals(EMsgCodes.ENCRYPTION.value, client.next().code());
            }
            // Codes 101 and 102 carry the numbers 101000 and 102000. Each message goes from client
            // to server, and the server sends the same bytes back on the session it came in on.
            for (short code = 101; code <= 102; code++) {
                byte[] message = Recorder.message(logicType, code, "message " + code, code * 1000);
                clientHandler.sendData(message);
                Recorder.Received atServer = server.next();
                assertEquals(code, atServer.code());
                assertArrayEquals(Recorder.handedOn(logicType, message), atServer.data());

                serverHandler.sendData(atServer.session(), message, true);
                Recorder.Received atClient = client.next();
                assertEquals(code, atClient.code());
                assertArrayEquals(Recorder.handedOn(logicType, message), atClient.data());
            }
        } finally {
            clientHandler.disconnect();
            serverHandler.stopServer();
        }
        // The error lists are checked after shutdown, so errors raised while stopping count too.
        assertEquals(List.of(), server.errors);
        assertEquals(List.of(), client.errors);
    }

    @ParameterizedTest
    @EnumSource(value = ELogicType.class, names = {"COMPRESSION", "COMMPRESSION_ENCRYPT"})
    void serverSendsToSeveralClientsButNotToInactiveOnes(ELogicType logicType) throws Exception {
        Recorder server = new Recorder();
        int port = Recorder.freePort();
        XtremServerHandler serverHandler = new XtremServerHandler(server, logicType, false, APP_ACTIVE);
        serverHandler.startServer(port);
        List<Recorder> clients = new ArrayList<>();
        List<XtremClientHandler> clientHandlers = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            clients.add(new Recorder());
            clientHandlers.add(new XtremClientHandler("client" + i, "test", 1, 1, clients.get(i), logicType, false));
            clientHandlers.get(i).connect("client" + i, "127.0.0.1", port);
        }
        try {
            // connect can return before the server has reported the session, so the test polls
            // until all three are listed.
            while (server.sessions.size() < 3) {
                Thread.sleep(10);
            }
            assertEquals(3, serverHandler.getSessionCount());
            // Which client the first accepted session belongs to is not known, so the check below
            // counts skipped clients instead of naming one.
            server.sessions.get(0).setAttribute(APP_ACTIVE, false);

            // each client gets the first message of a pair unless it is inactive, and the second always
            serverHandler.sendToAll(Recorder.message(logicType, (short) 1, "to active", 1), true);
            serverHandler.sendToAll(Recorder.message(logicType, (short) 2, "to all", 2), false);
            serverHandler.sendDataToMultipleClients(Recorder.message(logicType, (short) 3, "to active", 3),
                    serverHandler.getSessionList(), true);
            serverHandler.sendDataToMultipleClients(Recorder.message(logicType, (short) 4, "to all", 4),
                    serverHandler.getSessionList(), false);
            int skipped = 0;
            for (Recorder client : clients) {
                if (logicType == ELogicType.COMMPRESSION_ENCRYPT) {
                    assertEquals(EMsgCodes.ENCRYPTION.value, client.next().code());
                }
                List<Integer> codes = new ArrayList<>();
                // Reads until code 4, the last one sent, so any extra or missing code shows in the
                // list.
                do {
                    codes.add(client.next().code());
                } while (codes.get(codes.size() - 1) != 4);
                assertTrue(codes.equals(List.of(1, 2, 3, 4)) || codes.equals(List.of(2, 4)), codes::toString);
                skipped += codes.size() == 2 ? 1 : 0;
            }
            // Exactly one of the three clients missed messages 1 and 3.
            assertEquals(1, skipped);
        } finally {
            clientHandlers.forEach(XtremClientHandler::disconnect);
            serverHandler.stopServer();
        }
    }

    @Test
    void connectionEventsReachTheProcesses() throws Exception {
        Recorder server = new Recorder();
        Recorder client = new Recorder();
        int port = Recorder.freePort();
        // No server is listening yet; connect is expected to report socketNotAvailable and leave
        // the handler disconnected.
        XtremClientHandler clientHandler = new XtremClientHandler("client", "test", 1, 1, client);
        clientHandler.connect("client", "127.0.0.1", port);
        client.await("socketNotAvailable");
        assertFalse(clientHandler.isConnected());

        XtremServerHandler serverHandler = new XtremServerHandler(server, false, APP_ACTIVE);
        serverHandler.startServer(port);
        server.await("listeningStarted");
        clientHandler.connect("client", "127.0.0.1", port);
        client.await("socketConnected");
        assertTrue(clientHandler.isConnected());

        clientHandler.disconnect();
        client.await("socketDisconnected");
        server.await("sessionDisconnected");
        serverHandler.stopServer();
        server.await("listeningStopped");
    }

    @Test
    void serverStartsAgainOnItsPortAfterStoppingWithAClientConnected() throws Exception {
        Recorder server = new Recorder();
        Recorder client = new Recorder();
        int port = Recorder.freePort();
        XtremServerHandler serverHandler = new XtremServerHandler(server, false, APP_ACTIVE);
        serverHandler.startServer(port);
        server.await("listeningStarted");
        XtremClientHandler clientHandler = new XtremClientHandler("client", "test", 1, 1, client);
        clientHandler.connect("client", "127.0.0.1", port);
        client.await("socketConnected");
        // Stopping with a client attached must end that client's connection and free the port, so
        // the second startServer on the same port reports no error.
        serverHandler.stopServer();
        client.await("socketDisconnected");

        serverHandler.startServer(port);
        assertEquals(List.of(), server.errors);
        server.await("listeningStarted");
        serverHandler.stopServer();
    }

    @Test
    void sessionClosedFromTwoThreadsAtOnceIsReportedOnce() throws Exception {
        Recorder server = new Recorder();
        Recorder client = new Recorder();
        XtremServerHandler serverHandler = new XtremServerHandler(server, false, APP_ACTIVE);
        XtremClientHandler clientHandler = new XtremClientHandler("client", "test", 1, 1, client);
        int count = 1000;
        List<IoSession> atServer = new ArrayList<>();
        List<IoSession> atClient = new ArrayList<>();
        // Each pair of dummy sessions is closed before the race, and the client handler has seen
        // each of its sessions created.
        for (int i = 0; i < count; i++) {
            atServer.add(new DummySession());
            atClient.add(new DummySession());
            clientHandler.sessionCreated(atClient.get(i));
            atServer.get(i).closeNow();
            atClient.get(i).closeNow();
        }
        // a program closes each session while MINA reports it closed
        Recorder.inStep(count, (thread, i) -> {
            if (thread == 0) {
                serverHandler.closeConnection(atServer.get(i));
                clientHandler.closeConnection(atClient.get(i));
            } else {
                serverHandler.sessionClosed(atServer.get(i));
                clientHandler.sessionClosed(atClient.get(i));
            }
        });
        assertEquals(count, server.events.stream().filter("sessionDisconnected"::equals).count());
        assertEquals(count, client.events.stream().filter("socketDisconnected"::equals).count());
    }

    @Test
    void dataThatCannotGoOutIsReportedAsNotSent() throws Exception {
        Recorder client = new Recorder();
        byte[] message = Recorder.message(ELogicType.COMPRESSION, (short) 5, "not sent", 5);
        // before any session
        new XtremClientHandler("client", "test", 1, 1, client).sendData(message);
        // before the session key has come
        XtremClientHandler encrypting = new XtremClientHandler("client", "test", 1, 1, client, ELogicType.COMMPRESSION_ENCRYPT, false);
        encrypting.sessionCreated(new DummySession());
        encrypting.sendData(message);
        // The handler without a session reports a failed send. The encrypting handler reports
        // socketConnected on sessionCreated, then fails the send because no session key has come.
        assertEquals(List.of("dataSendingFailed", "socketConnected", "dataSendingFailed"), new ArrayList<>(client.events));
    }

    @Test
    void idleServersHeartbeatLeavesTheSimplyEncryptedStreamReadable() throws Exception {
        ELogicType logicType = ELogicType.NOCOMPRESSION_SIMPLE_ENCRYPT;
        Recorder server = new Recorder();
        Recorder client = new Recorder();
        int port = Recorder.freePort();
        XtremServerHandler serverHandler = new XtremServerHandler(server, logicType, true, APP_ACTIVE);
        serverHandler.startServer(port);
        XtremClientHandler clientHandler = new XtremClientHandler("client", "test", 1, 1, client, logicType, false);
        clientHandler.connect("client", "127.0.0.1", port);
        try {
            while (server.sessions.isEmpty()) {
                Thread.sleep(10);
            }
            IoSession atServer = server.sessions.get(0);
            // Calling sessionIdle directly makes the server act on idleness now. Whatever it
            // writes must leave the encrypted stream readable, so that message 5 still decodes.
            serverHandler.sessionIdle(atServer, IdleStatus.READER_IDLE);
            byte[] message = Recorder.message(logicType, (short) 5, "after heartbeat", 5);
            serverHandler.sendData(atServer, message, false);
            Recorder.Received atClient;
            // Anything handed on before code 5 is skipped.
            do {
                atClient = client.next();
            } while (atClient.code() != 5);
            assertArrayEquals(Recorder.handedOn(logicType, message), atClient.data());
        } finally {
            clientHandler.disconnect();
            serverHandler.stopServer();
        }
    }
}
