package lib;

import org.apache.mina.core.session.IoSession;

/**
 * Implemented by receivers of socket data, errors and per-session log entries.
 */
public interface ProcessRecdDataEvents {
	// This event is raised when data has been received
	public void onDataReceived(IoSession readClientSocket, byte[] data, int iMsgCode);
	// This event is raised if an error has occurred.
	public void onError(String errDescription, Exception ex);
	// This event is raised to write a log entry for a session
	public void createLog(IoSession readClientSocket, String logData);
}
