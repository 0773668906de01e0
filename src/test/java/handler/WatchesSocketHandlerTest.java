/*
 * Tests WatchesSocketHandler's map from keys to subscribed sessions. Keys match in any case, a
 * session's own key list and a key's stored data read back, and removing a session drops it from
 * every key. A second test subscribes from two threads at once, then reads a key's session list
 * while another thread keeps adding to it.
 */
package handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import lib.Recorder;

import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.junit.jupiter.api.Test;

class WatchesSocketHandlerTest {

    @Test
    void sessionsWatchKeysInAnyCaseUntilRemoved() {
        WatchesSocketHandler watches = new WatchesSocketHandler();
        IoSession first = new DummySession();
        IoSession second = new DummySession();
        // "ABC", "abc" and "Abc" are one key, so first subscribes to it twice. The assertions
        // below expect first to be listed once under that key, and the key to be reported as
        // "abc".
        watches.setSocketList("ABC", first);
        watches.setSocketList("abc", second);
        watches.setSocketList("Abc", first);
        watches.setSocketList("xyz", first);
        watches.setData("abc", new byte[]{1, 2});

        assertTrue(watches.contains("aBc"));
        assertEquals(List.of(first, second), watches.getSocketList("ABC"));
        assertEquals(List.of("abc", "xyz"), watches.getScripList(first));
        assertArrayEquals(new byte[]{1, 2}, watches.getData("abc"));

        // After removal, "xyz" still answers with an empty list rather than null, though first was
        // its only session.
        watches.remove(first);
        assertEquals(List.of(second), watches.getSocketList("abc"));
        assertEquals(List.of(), watches.getSocketList("xyz"));
        assertFalse(watches.containsSocket(first));
        assertTrue(watches.containsSocket(second));
    }

    @Test
    void sessionsSubscribingAtOnceAreAllKeptAndTheirListStaysReadable() throws Exception {
        WatchesSocketHandler watches = new WatchesSocketHandler();
        IoSession first = new DummySession();
        IoSession second = new DummySession();
        int keys = 1000;
        // two sessions subscribe to the same new keys at the same moment
        Recorder.inStep(keys, (thread, i) -> watches.setSocketList("key" + i, thread == 0 ? first : second));
        for (int i = 0; i < keys; i++) {
            assertEquals(2, watches.getSocketList("key" + i).size(), "key" + i);
        }

        // a program reads a key's sessions while more subscribe
        watches.setSocketList("busy", first);
        Thread subscribing = new Thread(() -> {
            for (int i = 0; i < 2000; i++) {
                watches.setSocketList("busy", new DummySession());
            }
        });
        subscribing.start();
        // Iterating while the other thread adds must not throw and must not yield a null session.
        // The final 2001 is first plus the 2000 sessions added.
        while (subscribing.isAlive()) {
            for (IoSession session : watches.getSocketList("busy")) {
                assertNotNull(session);
            }
        }
        assertEquals(2001, watches.getSocketList("busy").size());
    }
}
