/*
 * Holds a publish/subscribe topic name and three flag bytes, with a deep-copying clone, padding
 * validation and a fixed binary layout: the whole topicName array followed by persistFlag, pubFlag
 * and delFlag. writePsInfo and readPsInfo skip BegTime, which only the copy constructor carries
 * over.
 */
package pelbevia.jthinapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * "TlqPSInfo"类定义了在调用发布订购的API时，所用到的相关数据。
 */

public class TlqPSInfo implements Cloneable{
	//define the max length of topic name
	public final static int FULLTOPICLEN = 256;
	//定义主题是否是持久
	public final static byte T_N_PERSIST = 0;
	public final static byte T_Y_PERSIST = 1;
	
	//the last three flags are byte in interface parameter
	public byte topicName[];/*主题名称，字符串，不区分大小写*/
	public byte persistFlag;/*持久标识，存放是否持久内容*/
	//引入波浪模型时增加的字段，是否时波浪模型的主题，还是普通的主题。
	public byte pubFlag;
	//引入波浪模型时增加的字段，是否向子区发送删除消息，还是向主区发送删除消息。
	public byte delFlag;
	public int BegTime=0;
	
	public TlqPSInfo(){
		persistFlag = T_N_PERSIST;
		pubFlag = T_N_PERSIST;
		delFlag = T_N_PERSIST;
		topicName = new byte[ FULLTOPICLEN + 1];
	}

	public TlqPSInfo( TlqPSInfo tlqPSInfo ){
		this.topicName = tlqPSInfo.topicName == null ? null : tlqPSInfo.topicName.clone();	
		this.persistFlag = tlqPSInfo.persistFlag;	
		this.pubFlag = tlqPSInfo.pubFlag;	
		this.delFlag = tlqPSInfo.delFlag;	
		this.BegTime = tlqPSInfo.BegTime;
	}	
	
	public Object clone(){
		return  new TlqPSInfo( this );
	}
	
	public void writePsInfo( DataOutputStream output ) throws IOException{
		output.write( this.topicName );
		output.writeByte( this.persistFlag );
		output.writeByte( this.pubFlag );
		output.writeByte( this.delFlag );
	}
	
	/**
	 * readFully fills the existing topicName array, so the reader's array must match the writer's
	 * length, 257 bytes after the constructor or checkValue.
	 */
	public void readPsInfo( DataInputStream input) throws IOException{
		input.readFully( this.topicName );
		this.persistFlag = input.readByte();
		this.pubFlag = input.readByte();
		this.delFlag = input.readByte();
	}	
	
	//检查消息的值， 作有效性控制
	public boolean checkValue(){
		// Null becomes a zeroed 257-byte array; up to 257 bytes is padded, e.g. a 5-byte topic
		// gains 252 zero bytes; longer fails.
		if( topicName == null ){
			topicName = new byte[FULLTOPICLEN + 1]; 
		}
		else {	
			if ( topicName.length > FULLTOPICLEN + 1)
				return false;  
			else
				this.topicName = completeArray(topicName,FULLTOPICLEN + 1);
		}	
		return true;
	}
	
	private byte[] completeArray( byte[] source, int max){
		byte[] arr;
		arr = new byte[max];
		for (int i = 0;i < source.length; i++)
			arr[i] = source[i];
		return arr;
	}
}
