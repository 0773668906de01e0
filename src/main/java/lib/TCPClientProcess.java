/*
 * Callbacks that report client connection state, received, sent or failed data, errors and log
 * text.
 */
package lib;

public interface TCPClientProcess {

	void socketConnected();
	
	void socketNotAvailable();
	
	void socketDisconnected();
	
	void onDataReceived(byte [] bytData, int iMsgCode);

	void dataSent(byte[] data);
	
	void dataSendingFailed(byte[] data);
	
	void onError(String sName, Exception error);
	
	void createLog(String sLogInfo);

}
