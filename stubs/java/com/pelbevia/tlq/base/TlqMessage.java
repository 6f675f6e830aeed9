package com.pelbevia.tlq.base;

/**
 * STAND-IN for the maker's TLQ base library: a message and its attributes.
 * MsgId is filled by a put or a get as the bytes of "<time,id,location>".
 */
public class TlqMessage {
	public char MsgType;
	public int MsgSize;
	public char Persistence;
	public char Priority;
	public int Expiry;
	public byte[] MsgId;
	private byte[] msgData = new byte[0];
	private byte[] usrContext;

	public void setMsgData(byte[] msgData) {
		this.msgData = msgData;
	}

	public byte[] getMsgData() {
		return msgData;
	}

	public void setUsrContext(byte[] usrContext) {
		this.usrContext = usrContext;
	}

	public byte[] getUsrContext() {
		return usrContext;
	}
}
