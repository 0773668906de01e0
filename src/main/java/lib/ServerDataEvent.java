/*
 * Holds a MINA session together with a byte array; both fields are public and mutable.
 */
package lib;

import org.apache.mina.core.session.IoSession;

class ServerDataEvent {
	public IoSession socket;
	public byte[] data;

	public ServerDataEvent(IoSession socket, byte[] data) {
		this.socket = socket;
		this.data = data;
	}
}
