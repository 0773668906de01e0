/*
 * Callbacks for a MINA-based TCP server: listener start and stop, and per-connection events
 * (accept, disconnect, data, errors, logs, idle), which receive the IoSession.
 */
package lib;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public interface TCPServerProcess {

	void listeningStarted();
	
	void listeningStopped();
	
	void connectionAccepted(IoSession socket);
	
	void socketDisconnected(IoSession socket);
	
	void onDataReceived(IoSession socket, byte [] bytData, int iMsgCode);

	void dataSent(IoSession socket, byte[] data);
	
	/**
	 * This overload takes no session, unlike the one after it.
	 */
	void onError(String sName, Exception error);
	
	void onError(IoSession socket, String sName, Exception error);
	
	void createLog(IoSession socket, String sLogInfo);
	
	void onSessionIdle(IoSession lSession, IdleStatus status);

}
