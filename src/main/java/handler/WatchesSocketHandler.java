/*
 * Keeps a two-way index between lowercased keys and the MINA sessions watching them, plus a
 * separate per-key byte-array store whose keys are not lowercased. setSocketList adds a session to
 * a key's list and, through setList, adds the key to the session's list. remove walks a session's
 * keys to drop it from each key's list, then deletes the session's entry. Both mutators are
 * synchronized on the handler, so the two maps change together.
 */
package handler;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.core.session.IoSession;

public class WatchesSocketHandler {

	private ConcurrentHashMap<String, byte[]> watchesData;
	/**
	 * Maps each lowercased key to the sessions watching it.
	 */
	private ConcurrentHashMap<String, CopyOnWriteArrayList<IoSession>> watchesMap = new ConcurrentHashMap<String, CopyOnWriteArrayList<IoSession>>();
	/**
	 * Reverse index of watchesMap: each session maps to the keys it has been added under.
	 */
	private ConcurrentHashMap<IoSession, ArrayList<String>> socketMap = new ConcurrentHashMap<IoSession, ArrayList<String>>();

	public WatchesSocketHandler() {
		watchesData = new ConcurrentHashMap<String, byte[]>();
	}

	public byte[] getData(String key) {
		return watchesData.get(key);
	}

	public void setData(String key, byte[] data) {
		watchesData.put(key, data);
	}

	public synchronized void setSocketList(String key, IoSession channel) {

		try {

			// Lowercasing lets "ABC" and "abc" share one list, matching the lookups in
			// getSocketList and contains.
			key = key.toLowerCase();

			CopyOnWriteArrayList<IoSession> socketList = watchesMap.get(key);

			if (socketList != null) {
				// A repeated registration leaves a single entry.
				if (!socketList.contains(channel)) {

					socketList.add(channel);
				}

			} else {
				socketList = new CopyOnWriteArrayList<IoSession>();
				socketList.add(channel);
				this.watchesMap.put(key, socketList);
			}

			// Mirrors the entry into socketMap while still holding the handler's lock.
			setList(channel, key);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public CopyOnWriteArrayList<IoSession> getSocketList(String key) {
		key = key.toLowerCase();
		return watchesMap.get(key);
	}

	public boolean contains(String key) {
		key = key.toLowerCase();
		return watchesMap.containsKey(key);
	}

	public boolean containsSocket(IoSession sc) {
		return socketMap.containsKey(sc);
	}

	private void setList(IoSession channel, String key) {

		try {

			key = key.toLowerCase();

			ArrayList<String> scripList = socketMap.get(channel);

			if (scripList != null) {

				if (!scripList.contains(key)) {
					scripList.add(key);
				}

			} else {
				scripList = new ArrayList<String>();
				scripList.add(key);
				this.socketMap.put(channel, scripList);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public ArrayList<String> getScripList(IoSession channel) {
		return socketMap.get(channel);
	}

	/**
	 * Remove data associated with the according channel
	 * */
	public synchronized void remove(IoSession channel) {

		try {
			
			ArrayList<String> scripList = socketMap.get(channel);

			if (scripList != null) {

				for (int k = 0; k < scripList.size(); k++) {

					String scrip = scripList.get(k);

					CopyOnWriteArrayList<IoSession> socketList = watchesMap.get(scrip);

					// Walking from the end keeps the lower indices valid after a removal.
					for (int i = socketList.size() - 1; i >= 0; i--) {
						IoSession socket = socketList.get(i);
						if (socket == channel) {
							socketList.remove(socket);
						}
					}
				}

				// Key entries stay in watchesMap even when their lists become empty, so contains
				// still reports them.
				socketMap.remove(channel);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
