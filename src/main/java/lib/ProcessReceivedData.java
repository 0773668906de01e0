package lib;

import compressEncr.AESencrp;
import compressEncr.AESencrpForKeyEncryption;
import compressEncr.CompressPacket;
import compressEncr.EncryptDecrypt;
import compressEncr.Htbt;
import compressEncr.SimpleEncHtbt;

import enums.ELogicType;
import enums.EMsgCodes;
import enums.ESocketAttribute;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

import structure.TypeConverter;
import structure.custom.StructMobKeyExchange;

/**
 * Splits a received byte stream into framed messages using the wire format chosen by logicType,
 * and hands each complete message to prd. Bytes that do not yet form a whole frame are returned to
 * the caller rather than kept here.
 */
public class ProcessReceivedData {
	private ProcessRecdDataEvents prd;
	private final ELogicType logicType;
	
	public ProcessReceivedData(ProcessRecdDataEvents prd, ELogicType logicType){
		this.prd = prd;
		this.logicType = logicType;
	}	
	
	
	
	/**
	 * Returns the unconsumed tail, which the caller must put in front of the next read. Returns an
	 * empty array when everything was consumed, when a zero-length frame was seen, or after any
	 * exception, so buffered bytes are dropped on error.
	 */
	public byte[] processBytesRecdServer(IoSession socket, byte[] bytesRecd){
		
		try{
			// Every format starts with a 4-byte header. Nothing is parsed until at least these 4
			// bytes are present.
			int iComprMsgHdrLen = 4 ;
			
			// One pass handles one frame or one heartbeat, so several frames arriving in a single
			// read are all dispatched.
			do {
				if (bytesRecd.length >= iComprMsgHdrLen) {
					switch (logicType){
						case NOCOMPRESSION:
						case NOCOMMPRESSPACKETWITH_MSGCODELENGTH:
							// Length and code are little-endian unsigned 16-bit values. For
							// example, bytes 0A 00 05 00 give length 10 and code 5.
							int iMsgLen = unsignedToBytes(bytesRecd[0]) + (unsignedToBytes(bytesRecd[1]) * 256);
							int iMsgCode = unsignedToBytes(bytesRecd[2]) + (unsignedToBytes(bytesRecd[3]) * 256);
							
							if(iMsgLen > 0){
								// heartbeat packet: echo it back and drop it from the buffer
								if (new Htbt().isHtBt(iMsgLen, iMsgCode, bytesRecd)){
									// iMsgLen is reused here so that 2 + 4 = 6 bytes, the whole
									// heartbeat, are echoed and removed.
									iMsgLen = 2;
									byte[] hData = new byte[6];
									System.arraycopy(bytesRecd, 0, hData, 0, hData.length);
									sendData(socket, hData);
									bytesRecd = chopOff(bytesRecd, iMsgLen + 4);
									continue;
								}
								// The length counts the 4 header bytes, so a frame of length 10
								// carries 6 payload bytes.
								if (bytesRecd.length  >= iMsgLen){
									byte bytData[];
									// This variant passes the whole frame, header included. The
									// other strips the header.
									if (logicType == ELogicType.NOCOMMPRESSPACKETWITH_MSGCODELENGTH){
										bytData = new byte[iMsgLen];
										System.arraycopy(bytesRecd, 0, bytData, 0, bytData.length);
									} else {
										bytData = new byte[iMsgLen-4];
										System.arraycopy(bytesRecd, 4, bytData, 0, bytData.length);
									}
									bytesRecd = chopOff(bytesRecd, iMsgLen);
									prd.onDataReceived(socket, bytData, iMsgCode);
									
								} else{
									return bytesRecd;
								}
							} else{
								// A zero length would never advance the buffer through chopOff, so
								// the rest of the buffer is discarded and logged to end the loop.
								bytesRecd = new byte[0];
								prd.createLog(socket, "DataRecv : iMC | " + iMsgCode + " | iML | " + iMsgLen);
							}
							
							break;
							
						case IPSTANOCOMPRESSION:
							// This format puts the code first and the length second, the reverse
							// of the little-endian formats above.
							iMsgCode = TypeConverter.byteToShort(bytesRecd[0], bytesRecd[1]);
							iMsgLen = TypeConverter.byteToShort(bytesRecd[2], bytesRecd[3]);
							
							if (new Htbt().isHtBt(iMsgCode, iMsgLen, bytesRecd)){
								iMsgCode = 2;
								bytesRecd = chopOff(bytesRecd, iMsgCode + 4);
								continue;
							}
							if (iMsgLen == 0) {
								bytesRecd = new byte[0];
								prd.createLog(socket, "DataRecv : iMC | " + iMsgCode + " | iML | " + iMsgLen);
								break;
							}
							
							if (bytesRecd.length  < iMsgLen) {
								return bytesRecd;
							} 
							
							// The whole frame, header included, is passed on.
							byte bytData[] = new byte[iMsgLen];
							System.arraycopy(bytesRecd, 0, bytData, 0, bytData.length);
							
							bytesRecd = chopOff(bytesRecd, iMsgLen);						
							prd.onDataReceived(socket, bytData, iMsgCode);
							break;
							
							
						case IPSTACOMPRESSION:
							// For compressed formats the header holds the compressed body length,
							// then the uncompressed length. The frame spans 4 + compressed length
							// bytes.
							int iMsgCLen = TypeConverter.byteToShort(bytesRecd[0], bytesRecd[1]);
							int iMsgUCLen = TypeConverter.byteToShort(bytesRecd[2], bytesRecd[3]);
							
							if(new Htbt().isHtBt(iMsgCLen, iMsgUCLen, bytesRecd)){
								iMsgCLen = 2;
								bytesRecd = chopOff(bytesRecd, iMsgCLen + 4);
								continue;
							}
							
							if (bytesRecd.length  < (iComprMsgHdrLen + iMsgCLen)) {
								return bytesRecd;
							}
							
							// The unpacked body begins with its own 4-byte header of message
							// length and code.
							byte []bytes2Proc = getBytes2Proc(bytesRecd, iMsgCLen, iMsgUCLen);
							
							bytesRecd = chopOff(bytesRecd, iMsgCLen + iComprMsgHdrLen);
							
							iMsgLen = TypeConverter.byteToShort(bytes2Proc[0], bytes2Proc[1]);
							iMsgCode = TypeConverter.byteToShort(bytes2Proc[2], bytes2Proc[3]);						
							prd.onDataReceived(socket, bytes2Proc, iMsgCode);
							break;
							
						case NOCOMPRESSION_SIMPLE_ENCRYPT:
							// The whole buffer is decrypted at once. The header is read from the
							// decrypted bytes, but completeness is judged against the raw buffer
							// length.
							byte[] decryptedData = new EncryptDecrypt().decrypt(bytesRecd);
							iMsgLen = unsignedToBytes(decryptedData[0]) + (unsignedToBytes(decryptedData[1]) * 256);
							iMsgCode = unsignedToBytes(decryptedData[2]) + (unsignedToBytes(decryptedData[3]) * 256);
							
							if(iMsgLen > 0){
								if (bytesRecd.length  < iMsgLen) {
									return bytesRecd;
								} 
								// The raw first 6 bytes are echoed. With no continue here, the
								// packet is also dispatched below as a normal message.
								if (new SimpleEncHtbt().isHtBt(iMsgLen, iMsgCode, decryptedData)){
									byte[] hData = new byte[6];
									System.arraycopy(bytesRecd, 0, hData, 0, hData.length);
									sendData(socket, hData);
								}
								bytData = new byte[iMsgLen-4];
								System.arraycopy(decryptedData, 4, bytData, 0, bytData.length);
								
								bytesRecd = chopOff(bytesRecd, iMsgLen);						
								prd.onDataReceived(socket, bytData, iMsgCode);
								
							} else{
								bytesRecd = new byte[0];
								prd.createLog(socket, "DataRecvError : iMC | " + iMsgCode + " | iML | " + iMsgLen);
							}
							
							break;
							
						case COMMPRESSION_ENCRYPT:
							// The outer header holds the encrypted body length and a code.
							int iMsgELen = TypeConverter.byteToShort(bytesRecd[0], bytesRecd[1]);
							int iMsgEMsgCode = TypeConverter.byteToShort(bytesRecd[2], bytesRecd[3]);		
							
							if(new Htbt().isHtBt(iMsgELen, iMsgEMsgCode, bytesRecd)){
								iMsgEMsgCode = 2;
								bytesRecd = chopOff(bytesRecd, iMsgEMsgCode + 4);
								continue;
							}
							
							if (bytesRecd.length  < (iComprMsgHdrLen + iMsgELen)) {
								return bytesRecd;
							} 
							
							// This yields an empty array when the session has no ENCRYPT
							// attribute. Indexing it then throws, which ends in the catch and
							// drops the buffer.
							bytes2Proc = getBytes2ProcDecrypt(bytesRecd, iMsgELen, socket);
							bytesRecd = chopOff(bytesRecd, iMsgELen + iComprMsgHdrLen);
							iMsgLen = TypeConverter.byteToShort(bytes2Proc[0], bytes2Proc[1]);
							// The code is read as an unsigned little-endian value, while the
							// length uses byteToShort.
							iMsgCode = (unsignedToBytes(bytes2Proc[2]) + (unsignedToBytes(bytes2Proc[3]) * 256));
							
							if (logicType == ELogicType.COMMPRESSPACKETWITH_MSGCODELENGTH){
								prd.onDataReceived(socket, bytes2Proc, iMsgCode);								
							} else{
								bytData = new byte[iMsgLen-4];
								System.arraycopy(bytes2Proc, 4, bytData, 0, bytData.length);
								prd.onDataReceived(socket, bytData, iMsgCode);
							}							
							break;
						default:
							iMsgCLen = TypeConverter.byteToShort(bytesRecd[0], bytesRecd[1]);
							iMsgUCLen = TypeConverter.byteToShort(bytesRecd[2], bytesRecd[3]);
							
							if(new Htbt().isHtBt(iMsgCLen, iMsgUCLen, bytesRecd)){
								iMsgCLen = 2;
								bytesRecd = chopOff(bytesRecd, iMsgCLen + 4);
								continue;
							}
							
							if (bytesRecd.length  < (iComprMsgHdrLen + iMsgCLen)) {
								return bytesRecd;
							}
							
							bytes2Proc = getBytes2Proc(bytesRecd, iMsgCLen, iMsgUCLen);							
							bytesRecd = chopOff(bytesRecd, iMsgCLen + iComprMsgHdrLen);							
							iMsgLen = TypeConverter.byteToShort(bytes2Proc[0], bytes2Proc[1]);
							iMsgCode = TypeConverter.byteToShort(bytes2Proc[2], bytes2Proc[3]);
							
							if (logicType == ELogicType.COMMPRESSPACKETWITH_MSGCODELENGTH){
								prd.onDataReceived(socket, bytes2Proc, iMsgCode);								
							} else{
								bytData = new byte[iMsgLen-4];
								System.arraycopy(bytes2Proc, 4, bytData, 0, bytData.length);
								prd.onDataReceived(socket, bytData, iMsgCode);
							}
							break;
					}
				} else {
					// incomplete header: keep the remainder for the next read
					return bytesRecd;
				}
			} while (bytesRecd.length > 0);

		} catch (Exception e){
			prd.onError("Error in process data method:" + this.getClass().getName(), e);
		}
		return new byte[0];
	}
	
	/**
	 * Masks off sign extension so a byte reads as 0..255. For example, (byte) -1 gives 255, not
	 * -1.
	 */
	public int unsignedToBytes(byte b) {
		return b & 0xFF;
	}
	
	/**
	 * Client-side counterpart of processBytesRecdServer with the same return rule. Here heartbeats
	 * are echoed in the IPSTANOCOMPRESSION, COMMPRESSION_ENCRYPT and default branches, not in
	 * NOCOMPRESSION.
	 */
	public byte[] processBytesRecdClient(IoSession connector, byte[] bytesRecd){
		try{
			int iComprMsgHdrLen = 4 ;
			
			do {
				if (bytesRecd.length >= iComprMsgHdrLen) {
					switch (logicType){
						case NOCOMPRESSION:
						case NOCOMMPRESSPACKETWITH_MSGCODELENGTH:
							int iMsgLen = unsignedToBytes(bytesRecd[0]) + (unsignedToBytes(bytesRecd[1]) * 256);
							int iMsgCode = unsignedToBytes(bytesRecd[2]) + (unsignedToBytes(bytesRecd[3]) * 256);
							
							if (new Htbt().isHtBt(iMsgLen, iMsgCode, bytesRecd)){
								iMsgLen = 2;
								bytesRecd = chopOff(bytesRecd, iMsgLen + 4);
								continue;
							}
							if (iMsgLen == 0) {
								bytesRecd = new byte[0];
								prd.createLog(connector, "DataRecv : iMC | " + iMsgCode + " | iML | " + iMsgLen);
								break;
							}
							if (bytesRecd.length  >= iMsgLen){
								byte bytData[];
								if (logicType == ELogicType.NOCOMMPRESSPACKETWITH_MSGCODELENGTH){
									bytData = new byte[iMsgLen];
									System.arraycopy(bytesRecd, 0, bytData, 0, bytData.length);
								} else {
									bytData = new byte[iMsgLen-4];
									System.arraycopy(bytesRecd, 4, bytData, 0, bytData.length);
								}
								bytesRecd = chopOff(bytesRecd, iMsgLen);
								prd.onDataReceived(connector, bytData, iMsgCode);
							} else{
								return bytesRecd;
							}							
							break;
							
						case IPSTANOCOMPRESSION:
							iMsgCode = TypeConverter.byteToShort(bytesRecd[0], bytesRecd[1]);
							iMsgLen = TypeConverter.byteToShort(bytesRecd[2], bytesRecd[3]);
							
							if (new Htbt().isHtBt(iMsgCode, iMsgLen, bytesRecd)){
								iMsgCode = 2;
								byte[] hData = new byte[6];
								System.arraycopy(bytesRecd, 0, hData, 0, hData.length);
								sendData(connector, hData);
								bytesRecd = chopOff(bytesRecd, iMsgCode + 4);
								continue;
							}
							if (iMsgLen == 0) {
								bytesRecd = new byte[0];
								prd.createLog(connector, "DataRecv : iMC | " + iMsgCode + " | iML | " + iMsgLen);
								break;
							}
							if (bytesRecd.length  < iMsgLen) {
								return bytesRecd;
							} 							
							
							byte bData[] = new byte[iMsgLen];
							System.arraycopy(bytesRecd, 0, bData, 0, bData.length);
							
							bytesRecd = chopOff(bytesRecd, iMsgLen);
							prd.onDataReceived(connector, bData, iMsgCode);
							break;
							
						case NOCOMPRESSION_SIMPLE_ENCRYPT:
							byte[] decryptedData = new EncryptDecrypt().decrypt(bytesRecd);
							iMsgLen = unsignedToBytes(decryptedData[0]) + (unsignedToBytes(decryptedData[1]) * 256);
							iMsgCode = unsignedToBytes(decryptedData[2]) + (unsignedToBytes(decryptedData[3]) * 256);
														
							if (bytesRecd.length  < iMsgLen) {
								return bytesRecd;
							} 
							byte[] bytData = new byte[iMsgLen-4];
							System.arraycopy(decryptedData, 4, bytData, 0, bytData.length);
															
							bytesRecd = chopOff(bytesRecd, iMsgLen);
							prd.onDataReceived(connector, bytData, iMsgCode);
							
							break;
							
						case COMMPRESSION_ENCRYPT:
							int iMsgELen = TypeConverter.byteToShort(bytesRecd[0], bytesRecd[1]);
							int iMsgECode = TypeConverter.byteToShort(bytesRecd[2], bytesRecd[3]);
							
							if (new Htbt().isHtBt(iMsgELen, iMsgECode, bytesRecd)){
								iMsgECode = 2;
								byte[] hData = new byte[6];
								System.arraycopy(bytesRecd, 0, hData, 0, hData.length);
								sendData(connector, hData);
								bytesRecd = chopOff(bytesRecd, iMsgECode + 4);
								continue;
							}
							
							if (bytesRecd.length  < (iComprMsgHdrLen + iMsgELen)) {
								return bytesRecd;
							} 							
							
							byte []bytes2Proc = null;
							// Key-exchange frames are decrypted with the ENCRYPT_KEY session
							// object, not the session AES key.
							if (iMsgECode == EMsgCodes.ENCRYPTION.value){
								// key exchange packet: install the session AES key
								bytes2Proc = getBytes2ProcDecryptForKey(bytesRecd, iMsgELen, connector);
								iMsgLen = TypeConverter.byteToShort(bytes2Proc[0], bytes2Proc[1]);								
								
								// The key structure follows the 4-byte length and code header of
								// the decrypted packet.
								byte []keyData = new byte[iMsgLen - 4];
								System.arraycopy(bytes2Proc, 4, keyData, 0, keyData.length);
								
								StructMobKeyExchange structMob = new StructMobKeyExchange(keyData);
								AESencrp aesEn = new AESencrp();
								
								aesEn.setKeyValue(structMob.pwdkey.getValue());
								
								// The key is stored before the loop continues, so any later frame
								// in this same buffer already decrypts with it.
								connector.setAttribute(ESocketAttribute.ENCRYPT.name, aesEn);
							} else{
								bytes2Proc = getBytes2ProcDecrypt(bytesRecd, iMsgELen, connector);
							}
							
							bytesRecd = chopOff(bytesRecd, iMsgELen + iComprMsgHdrLen);
							
							iMsgLen = TypeConverter.byteToShort(bytes2Proc[0], bytes2Proc[1]);
							iMsgCode = TypeConverter.byteToShort(bytes2Proc[2], bytes2Proc[3]);
							
							if (logicType == ELogicType.COMMPRESSPACKETWITH_MSGCODELENGTH){
								prd.onDataReceived(connector, bytes2Proc, iMsgCode);								
							} else{
								bytData = new byte[iMsgLen-4];
								System.arraycopy(bytes2Proc, 4, bytData, 0, bytData.length);
								prd.onDataReceived(connector, bytData, iMsgCode);
							}
							break;
						// IPSTACOMPRESSION has no case of its own on the client and is handled by
						// this branch.
						default:
							int iMsgCLen = TypeConverter.byteToShort(bytesRecd[0], bytesRecd[1]);
							int iMsgUCLen = TypeConverter.byteToShort(bytesRecd[2], bytesRecd[3]);
							
							if (new Htbt().isHtBt(iMsgCLen, iMsgUCLen, bytesRecd)){
								iMsgCLen = 2;
								byte[] hData = new byte[6];
								System.arraycopy(bytesRecd, 0, hData, 0, hData.length);
								sendData(connector, hData);
								bytesRecd = chopOff(bytesRecd, iMsgCLen + 4);
								continue;
							}
							
							if (bytesRecd.length  < (iComprMsgHdrLen + iMsgCLen)) {
								return bytesRecd;
							} 
							
							bytes2Proc = getBytes2Proc(bytesRecd, iMsgCLen, iMsgUCLen);							
							bytesRecd = chopOff(bytesRecd, iMsgCLen + iComprMsgHdrLen);
							iMsgLen = TypeConverter.byteToShort(bytes2Proc[0], bytes2Proc[1]);
							iMsgCode = TypeConverter.byteToShort(bytes2Proc[2], bytes2Proc[3]);
							
							if ((logicType == ELogicType.COMMPRESSPACKETWITH_MSGCODELENGTH) || (logicType == ELogicType.IPSTACOMPRESSION)){
								prd.onDataReceived(connector, bytes2Proc, iMsgCode);								
							} else{
								bytData = new byte[iMsgLen-4];
								System.arraycopy(bytes2Proc, 4, bytData, 0, bytData.length);
								prd.onDataReceived(connector, bytData, iMsgCode);
							}							
					}
				} else {
					// incomplete header: keep the remainder for the next read
					return bytesRecd;
				}
			} while (bytesRecd.length > 0);

		} catch (Exception e){
			prd.onError("bytesRecd: " + bytesRecd.length + "Error in process data method:" + this.getClass().getName(), e);
		}
		return new byte[0];
	}

	/**
	 * Equal compressed and uncompressed lengths mean the body was sent uncompressed and is copied
	 * as is. Failures are reported to prd and give an empty array.
	 */
	private byte[] getBytes2Proc(byte[] bytesRecd, int iMsgCLen, int iMsgUCLen)throws Exception{
		byte[] retBytes = new byte[0];
		try{
			if (iMsgCLen == iMsgUCLen){
				retBytes = new byte[iMsgUCLen];
				System.arraycopy(bytesRecd, 4, retBytes, 0, iMsgUCLen);
			} else{
				byte [] comprBytes = new byte[iMsgCLen];
				System.arraycopy(bytesRecd, 4, comprBytes, 0, iMsgCLen);
				CompressPacket cPacket = new CompressPacket();
				retBytes = cPacket.decompress(comprBytes, iMsgCLen, iMsgUCLen);
			}
		} catch (Exception e){
			prd.onError("bytesRecd: " + bytesRecd.length +
					"iMsgCLen: " + iMsgCLen + "iMsgUCLen: " + iMsgUCLen + "Error in getBytes2Proc data method:" + this.getClass().getName(), e);
		}
		return retBytes;
	}

	/**
	 * Decrypts the body with the AESencrp stored on the session. The decrypted bytes start with
	 * compressed and uncompressed lengths, then the body. Returns an empty array when no key is
	 * stored or on failure.
	 */
	private byte[] getBytes2ProcDecrypt(byte[] bytesRecd, int iMsgELen, IoSession session)throws Exception{
		byte[] retBytes = new byte[0];
		try{
			Object aesEncrOb = session.getAttribute(ESocketAttribute.ENCRYPT.name);
			
			if (aesEncrOb != null){
				AESencrp aesEnc = (AESencrp) aesEncrOb;
				
				byte [] encryptBytes = new byte[iMsgELen];
				System.arraycopy(bytesRecd, 4, encryptBytes, 0, iMsgELen);	
				
				byte [] decryptBytes = aesEnc.decrypt(encryptBytes);
				
				int iMsgCLen = TypeConverter.byteToShort(decryptBytes[0], decryptBytes[1]);
				int iMsgUCLen = TypeConverter.byteToShort(decryptBytes[2], decryptBytes[3]);
				
				if (iMsgCLen == iMsgUCLen){
					retBytes = new byte[iMsgUCLen];
					System.arraycopy(decryptBytes, 4, retBytes, 0, iMsgUCLen);
				} else{
					byte [] comprBytes = new byte[iMsgCLen];
					System.arraycopy(decryptBytes, 4, comprBytes, 0, iMsgCLen);
					CompressPacket cPacket = new CompressPacket();
					retBytes = cPacket.decompress(comprBytes, iMsgCLen, iMsgUCLen);
				}
			}
		} catch (Exception e){
			prd.onError("bytesRecd: " + bytesRecd.length + "iMsgELen: " + iMsgELen
					+ "Error in getBytes2ProcDecrypt data method:" + this.getClass().getName(), e);
		}
		return retBytes;
	}
	
	/**
	 * Same layout as getBytes2ProcDecrypt, but uses the ENCRYPT_KEY session object. A missing
	 * attribute fails inside the try and gives an empty array.
	 */
	private byte[] getBytes2ProcDecryptForKey(byte[] bytesRecd, int iMsgELen, IoSession session)throws Exception{
		byte[] retBytes = new byte[0];
		try{
			byte [] encryptBytes = new byte[iMsgELen];
			System.arraycopy(bytesRecd, 4, encryptBytes, 0, iMsgELen);
						
			AESencrpForKeyEncryption aesEncrpKey = (AESencrpForKeyEncryption) session.getAttribute(ESocketAttribute.ENCRYPT_KEY.name);
			
			byte [] decryptBytes = aesEncrpKey.decrypt(encryptBytes);
			
			int iMsgCLen = TypeConverter.byteToShort(decryptBytes[0], decryptBytes[1]);
			int iMsgUCLen = TypeConverter.byteToShort(decryptBytes[2], decryptBytes[3]);
			
			if (iMsgCLen == iMsgUCLen){
				retBytes = new byte[iMsgUCLen];
				System.arraycopy(decryptBytes, 4, retBytes, 0, iMsgUCLen);
			} else{
				byte [] comprBytes = new byte[iMsgCLen];
				System.arraycopy(decryptBytes, 4, comprBytes, 0, iMsgCLen);
				CompressPacket cPacket = new CompressPacket();
				retBytes = cPacket.decompress(comprBytes, iMsgCLen, iMsgUCLen);
			}			
		} catch (Exception e){
			prd.onError("bytesRecd: " + bytesRecd.length + "iMsgELen: " + iMsgELen
					+ "Error in getBytes2ProcDecrypt data method:" + this.getClass().getName(), e);
		}
		return retBytes;
	}

	/**
	 * Removes the first iLen bytes. For example, 10 bytes chopped by 6 leave 4. Equal lengths give
	 * an empty array, and a too-large iLen returns the input unchanged.
	 */
	private byte[] chopOff(byte[] bytes, int iLen) throws Exception{
		byte[] retBytes = new byte[0];
		try {
			if (bytes.length > iLen) {
				retBytes = new byte[bytes.length - iLen];
				System.arraycopy(bytes, iLen, retBytes, 0, retBytes.length);
			} else {
				if (bytes.length == iLen) {
					retBytes = new byte[0];
				} else {
					retBytes = bytes;
				}
			}	
		} catch (Exception e) {
			prd.onError("bytes: " + bytes.length + "iLen: " + iLen + "Error in chopOff data method:" + this.getClass().getName(), e);
		}			
		return retBytes;
	}
	
	/**
	 * Writes the bytes to the session. Errors are reported to prd, not thrown.
	 */
	private void sendData(IoSession session, byte[] data) {
		try{
			IoBuffer newBuffer = IoBuffer.wrap(data);
		    session.write(newBuffer);
		    newBuffer.free();
		} catch (Exception e){
			prd.onError("Error in sendData " + this.getClass().getName() + " data length " + data.length, e);
		}
		
	}
}
