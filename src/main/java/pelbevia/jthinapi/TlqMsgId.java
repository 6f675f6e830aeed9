/*
 * Message identifier of an arrival time, an extra id and an arrival location, serialized as 8
 * big-endian bytes, an int then two shorts; writeMessageId and readMessageId must keep the same
 * field order.
 */
package pelbevia.jthinapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * "TlqMsgId"类定义了客户API消息标识结构
 */

public class TlqMsgId implements Cloneable{
	public int   time  ;				//消息到达时间
	public short id    ;				//附加消息ID
	public short rgsLoc;				//消息到达位置
	
	public TlqMsgId(){
		time = 0;
		id = 0;
		rgsLoc = 0;
	}
	public TlqMsgId( TlqMsgId msgId ){
		this.time = msgId.time;
		this.id = msgId.id;
		this.rgsLoc = msgId.rgsLoc;
	}
	public Object clone(){
		return new TlqMsgId( this );
	}
	
	public void writeMessageId( DataOutputStream output ) throws IOException{
		output.writeInt( this.time );
		output.writeShort( this.id );
		output.writeShort( this.rgsLoc );
	}
	
	public void readMessageId( DataInputStream input ) throws IOException{
		this.time = input.readInt();
		this.id = input.readShort();
		this.rgsLoc = input.readShort();
	}
}
