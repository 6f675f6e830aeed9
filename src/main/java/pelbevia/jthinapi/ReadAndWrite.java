/*
 * Serializes four fixed-size binary records (message info, message id, event info and
 * publish/subscribe info) to a DataOutputStream and parses them back from a DataInputStream, with
 * numbers in the big-endian order those streams use. Each write or read method walks its fields in
 * the order of a static offset table and keeps a running byte count. Before each field, a helper
 * pads with zero bytes (write) or skips bytes (read) up to the table offset. After the last field,
 * another helper pads or skips to the record's total size. For each record, the writer and reader
 * share the same tables and sizes, so they must stay field-for-field symmetric.
 */
package pelbevia.jthinapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ReadAndWrite {
	/**
	 * Byte offset of each message-info field within its 308-byte record, indexed in the exact
	 * order writeMessageInfo and readMessageInfo visit the fields; their counter i is the index.
	 */
	static int[] msgInfoOffset = new int[22];
	//init msgInfoOffset and msgIdOffset
	static int   sizeofMesInfo = 308;
	/**
	 * Offsets of time, id and rgsLoc within the 8-byte message id; the three fields are
	 * contiguous, so the id never needs padding.
	 */
	static int[] msgIdOffset = new int[3];
	/**
	 * Total bytes of a message id; also used to advance the running count past the embedded
	 * corr_msg_id and msg_id in the message-info record.
	 */
	static int   sizeofMesId = 8;
	//init eventInfoOffset
	static int[] eventInfoOffset = new int[4];
	/**
	 * Total event record size: 16 header bytes plus EVENTREASONLEN (128) for the reason, so the
	 * reason ends exactly at 144 and no tail padding is added.
	 */
	static int   sizeofEventInfo = 144;
	 //TlqPSInfo
	static int[] psInfoOffset = new int[5];
	/**
	 * Total PS record size; begtime ends at byte 263, so one trailing zero byte is written, or
	 * skipped, to reach it.
	 */
	static int   sizeofPsInfo = 264;
	
	//init the field offsets of each structure
	static {
		
			// Offsets must stay ascending and in call order; where one field ends before the next
			// offset, the gap is zero-filled on write and skipped on read, e.g. msg_priority ends
			// at 230 and org_msg_len starts at 232, giving 2 pad bytes.
			msgInfoOffset[0] =  0;   //versionID
			msgInfoOffset[1] =  4;   //msg_type
			msgInfoOffset[2] =  5;   //msg_name
			msgInfoOffset[3] =  54;  //usr_context
			msgInfoOffset[4] =  119; //remove_file_flag
			msgInfoOffset[5] =  120; //compress_flag
			msgInfoOffset[6] =  121; //crypt_flag
			msgInfoOffset[7] =  122; //prior_no
			msgInfoOffset[8] =  123; //que_name
			msgInfoOffset[9] =  164; //expiry
			msgInfoOffset[10] =  168; //msg_len
			msgInfoOffset[11] =  172; //report_type
			msgInfoOffset[12] =  176; //report_que_name
			msgInfoOffset[13] =  220; //corr_msg_id
			msgInfoOffset[14] =  228; //log_about_msg
			msgInfoOffset[15] =  229; //msg_priority
			msgInfoOffset[16] =  232; //org_msg_len
			msgInfoOffset[17] =  236; //src_node
			msgInfoOffset[18] =  257; //msg_size
			msgInfoOffset[19] =  292; //msg_id
			msgInfoOffset[20] =  300; //is_big_packet
			// func_flag runs from 304 to 308, exactly sizeofMesInfo, so the closing size check
			// adds nothing.
			msgInfoOffset[21] =  304; //func_flag
		
			msgIdOffset[0]  =   0 ;//time int
			msgIdOffset[1]  =   0+4;//id short
			msgIdOffset[2] =   0+4+2;//rgsLoc short
		
			eventInfoOffset[0] = 0;  //style
			eventInfoOffset[1] = 0+4;//evTime
			eventInfoOffset[2] = 0+4+4;  //byte[] evFlag
			eventInfoOffset[3] = 0+4+4+8;//byte[] reason 
			
			//TlqPSInfo
			psInfoOffset[0] = 0;                    //topic_name
			// persistence_flag sits at 257, so the topic name area spans bytes 0 to 256; a shorter
			// FULLTOPICLEN + 1 leaves a gap that the offset check fills.
			psInfoOffset[1] = 256+1;                //persistence_flag
			psInfoOffset[2] = 256+1+1;              //pub_flag
			psInfoOffset[3] = 256+1+1+1;            //begtime
			psInfoOffset[4] = 256+1+1+1+1;
			
	}
	/**
	 * write the message information to DataOutputStream 
	 * @param out
	 * @param msgInfoOnNet
	 * @throws IOException
	 */
	public static void writeMessageInfo(DataOutputStream out, MsgInfoOnNet msgInfoOnNet) throws IOException {
		// i indexes msgInfoOffset for the next field and before counts bytes written so far; each
		// field first aligns before to its offset, then advances it by the field's size.
		int i = 0; 
		int before = 0;
		//versionID
		before = checkOffsetInWrite(out, msgInfoOffset, i++ , before);
		
		// out.write emits the whole versionId array, while before advances by VERSIONID_SIZE; the
		// array must have exactly that length, or every later offset check works from a wrong
		// count.
		out.write(msgInfoOnNet.versionId);
		before += TlqMsgInfo.VERSIONID_SIZE;
		
		//msgType
		before = checkOffsetInWrite(out, msgInfoOffset, i++ , before);
		// writeByte keeps only the low 8 bits of its argument.
		out.writeByte(msgInfoOnNet.msgType);
		before += 1;
		
		//msgName
		before = checkOffsetInWrite(out, msgInfoOffset, i++ , before);
		out.write(msgInfoOnNet.msgName);
		before += TlqMsgInfo.MSGNAMELEN + 1;
		
		//usr_context
		before = checkOffsetInWrite(out, msgInfoOffset, i++ , before);
		out.write(msgInfoOnNet.usrContext);
		before += TlqMsgInfo.USRCONTEXTLEN + 1;
		
		//remove_file_flag
		before = checkOffsetInWrite(out, msgInfoOffset, i++ , before);
		out.writeByte(msgInfoOnNet.removeFileFlag);
		before += 1;
		
		//compress_flag
		before = checkOffsetInWrite(out, msgInfoOffset, i++ , before);
		out.writeByte(msgInfoOnNet.compressFlag);
		before += 1;
		
		//crypt_flag
		before = checkOffsetInWrite(out, msgInfoOffset, i++ , before);
		out.writeByte(msgInfoOnNet.cryptFlag);
		before += 1;
		
		//prior_no
		before = checkOffsetInWrite(out, msgInfoOffset, i++ , before);
		out.writeByte(msgInfoOnNet.priorNo);
		before += 1;
		
		//que_name
		before = checkOffsetInWrite(out, msgInfoOffset, i++ , before);
		out.write(msgInfoOnNet.queName);
		before += TlqMsgInfo.QNAMELEN + 1;
		
		//expiry
		before = checkOffsetInWrite(out, msgInfoOffset, i++ , before);
		// writeInt emits four bytes, high byte first.
		out.writeInt(msgInfoOnNet.expiry);
		before += 4;
		
		//msg_len
		before = checkOffsetInWrite(out, msgInfoOffset, i++ , before);
		out.writeInt(msgInfoOnNet.msgLen);
		before += 4;
		
		//report_type
		before = checkOffsetInWrite(out, msgInfoOffset, i++ , before);
		out.writeInt(msgInfoOnNet.reportType);
		before += 4;
		
		//report_que_name
		before = checkOffsetInWrite(out, msgInfoOffset, i++ , before);
		out.write(msgInfoOnNet.reportQName);
		before += TlqMsgInfo.QNAMELEN + 1;
		
		//corr_msg_id
		before = checkOffsetInWrite(out, msgInfoOffset, i++ , before);
		// writeMessageId pads its own output to sizeofMesId, so the 8-byte advance below matches
		// what reached the stream.
		writeMessageId(out,msgInfoOnNet.corrMsgId);
		before += sizeofMesId;
		
		//log_about_msg
		before = checkOffsetInWrite(out, msgInfoOffset, i++ , before);
		out.writeByte(msgInfoOnNet.logFlag);
		before += 1;
		
		//msg_priority
		before = checkOffsetInWrite(out, msgInfoOffset, i++ , before);
		out.writeByte(msgInfoOnNet.priority);
		before += 1;
		
		//org_msg_len
		before = checkOffsetInWrite(out, msgInfoOffset, i++ , before);
		// The preceding check found before at 230 against offset 232 and wrote 2 zero bytes first.
		out.writeInt(msgInfoOnNet.orgMsgLen);
		before += 4;
		
		//src_node
		before = checkOffsetInWrite(out, msgInfoOffset, i++ , before);
		out.write(msgInfoOnNet.srcNode);
		before += TlqMsgInfo.NAMELEN + 1;
		
		//msg_size
		before = checkOffsetInWrite(out, msgInfoOffset, i++ , before);
		// msgSize is a byte array, yet before advances by LONG_INT_MAXLEN, so its length must
		// equal that constant.
		out.write(msgInfoOnNet.msgSize);
		before += TlqMsgInfo.LONG_INT_MAXLEN;
		
		//msg_id
		before = checkOffsetInWrite(out, msgInfoOffset, i++ , before);
		writeMessageId(out,msgInfoOnNet.msgId);
		before += sizeofMesId;
		
		//is_big_packet flag
		before = checkOffsetInWrite(out, msgInfoOffset, i++ , before);
		out.writeByte(msgInfoOnNet.bigPktFlag);
		before += 1;
		
		//func_flag
		before = checkOffsetInWrite(out, msgInfoOffset, i++ , before);
		// The preceding check moved before from 301 to 304 by writing 3 zero bytes, aligning
		// func_flag.
		out.writeInt(msgInfoOnNet.funcFlag);
		before += 4;
		
		//fill all the left space in msgInfo
		checkSizeInWrite(out,before,sizeofMesInfo);
	}
		/**
		 * read from DataInputStream and to msgInfoOnNet
		 * @param in
		 * @param msgInfoOnNet
		 * @throws IOException
		 */
		public static void readMessageInfo(DataInputStream in, MsgInfoOnNet msgInfoOnNet) throws IOException {
			// Mirrors writeMessageInfo with the same table, skipping bytes where the writer
			// padded, so both must list the fields in the same order with the same sizes.
			int i = 0;
			int before = 0;
			before = checkOffsetInRead(in, msgInfoOffset, i++ , before);
			
			// readFully fills the existing versionId array to its current length and throws
			// EOFException if the stream ends first; msgInfoOnNet's arrays must be preallocated
			// with the sizes used to advance before.
			in.readFully(msgInfoOnNet.versionId);
			before += TlqMsgInfo.VERSIONID_SIZE;
			
			before = checkOffsetInRead(in, msgInfoOffset, i++ , before);
			msgInfoOnNet.msgType = in.readByte();
			before += 1;
			
			before = checkOffsetInRead(in, msgInfoOffset, i++ , before);
			in.readFully(msgInfoOnNet.msgName);
			before += TlqMsgInfo.MSGNAMELEN + 1;
			
			before = checkOffsetInRead(in, msgInfoOffset, i++ , before);
			in.readFully(msgInfoOnNet.usrContext);
			before += TlqMsgInfo.USRCONTEXTLEN + 1;

			
			before = checkOffsetInRead(in, msgInfoOffset, i++ , before);
			msgInfoOnNet.removeFileFlag = in.readByte();
			before += 1;
			
			before = checkOffsetInRead(in, msgInfoOffset, i++ , before);
			msgInfoOnNet.compressFlag = in.readByte();
			before += 1;
			
			before = checkOffsetInRead(in, msgInfoOffset, i++ , before);
			msgInfoOnNet.cryptFlag = in.readByte();
			before += 1;
			
			before = checkOffsetInRead(in, msgInfoOffset, i++ , before);
			msgInfoOnNet.priorNo = in.readByte();
			before += 1;
			
			before = checkOffsetInRead(in, msgInfoOffset, i++ , before);
			in.readFully(msgInfoOnNet.queName);
			before += TlqMsgInfo.QNAMELEN + 1;
			
			before = checkOffsetInRead(in, msgInfoOffset, i++ , before);
			msgInfoOnNet.expiry = in.readInt();
			before += 4;
			
			before = checkOffsetInRead(in, msgInfoOffset, i++ , before);
			msgInfoOnNet.msgLen = in.readInt();
			before += 4;
			
			before = checkOffsetInRead(in, msgInfoOffset, i++ , before);
			msgInfoOnNet.reportType = in.readInt();
			before += 4;
			
			before = checkOffsetInRead(in, msgInfoOffset, i++ , before);
			in.readFully(msgInfoOnNet.reportQName);
			before += TlqMsgInfo.QNAMELEN + 1;
			
			before = checkOffsetInRead(in, msgInfoOffset, i++ , before);
			// corrMsgId must already be non-null; before advances by sizeofMesId on the premise
			// that this call consumes exactly 8 bytes.
			msgInfoOnNet.corrMsgId.readMessageId(in);
			before += sizeofMesId;
			
			before = checkOffsetInRead(in, msgInfoOffset, i++ , before);
			msgInfoOnNet.logFlag = in.readByte();
			before += 1;
			
			
			before = checkOffsetInRead(in, msgInfoOffset, i++ , before);
			msgInfoOnNet.priority = in.readByte();
			before += 1;
			
			
			before = checkOffsetInRead(in, msgInfoOffset, i++ , before);
			msgInfoOnNet.orgMsgLen = in.readInt();
			before += 4;
			
			
			before = checkOffsetInRead(in, msgInfoOffset, i++ , before);
			in.readFully(msgInfoOnNet.srcNode);
			before += TlqMsgInfo.NAMELEN + 1;
			
			
			before = checkOffsetInRead(in, msgInfoOffset, i++ , before);
			in.readFully(msgInfoOnNet.msgSize);
			before += TlqMsgInfo.LONG_INT_MAXLEN;
			
			
			before = checkOffsetInRead(in, msgInfoOffset, i++ , before);
			msgInfoOnNet.msgId.readMessageId(in);
			before += sizeofMesId;
			
			
			before = checkOffsetInRead(in, msgInfoOffset, i++ , before);
			msgInfoOnNet.bigPktFlag = in.readByte();
			before += 1;
				
			
			before = checkOffsetInRead(in, msgInfoOffset, i++ , before);
			msgInfoOnNet.funcFlag = in.readInt();
			before += 4;
			
			// func_flag ends at 308, equal to sizeofMesInfo, so nothing is skipped here unless the
			// table or the sizes change.
			checkSizeInRead(in, before, sizeofMesInfo);
			
		}
		 
	/**
	 * write the message id to DataOutputStream
	 * @param out
	 * @param msgId
	 * @throws IOException 
	 */
	public static void writeMessageId(DataOutputStream out,TlqMsgId msgId) throws IOException {
		// Fields sit at 0, 4 and 6 with no gaps, so neither the offset checks nor the closing size
		// check writes padding; writeShort keeps the low 16 bits of its argument.
		int i = 0; 
		int before = 0;
		before = checkOffsetInWrite(out, msgIdOffset, i++, before);
		out.writeInt(msgId.time);
		before += 4;
		
		before = checkOffsetInWrite(out, msgIdOffset, i++, before);
		out.writeShort(msgId.id);
		before += 2;
		
		before = checkOffsetInWrite(out, msgIdOffset, i++, before);
		out.writeShort(msgId.rgsLoc);
		before += 2;
		
		checkSizeInWrite(out, before, sizeofMesId);
	}
	
	/**
	 * read the message id from DataInputStream
	 * @param in
	 * @param msgId
	 * @throws IOException 
	 */
	public static void readMessageId(DataInputStream in,TlqMsgId msgId) throws IOException {
		
		// On success, exactly 8 bytes are consumed: 4 for time and 2 each for id and rgsLoc, with
		// readShort sign-extending.
		int i = 0; 
		int before = 0;
		before = checkOffsetInRead(in, msgIdOffset, i++ , before);
		msgId.time = in.readInt();
		before += 4;
		
		before = checkOffsetInRead(in, msgIdOffset, i++ , before);
		msgId.id = in.readShort();
		before += 2;
		
		before = checkOffsetInRead(in, msgIdOffset, i++ , before);
		msgId.rgsLoc = in.readShort();
		before += 2;
		
		checkSizeInRead(in, before, sizeofMesId);
	}
	/**
	 * write EVENTINFO to OutPutStream
	 * @param out
	 * @param tlqEventInfo
	 * @throws IOException 
	 */
	public static void writeEventInfo(DataOutputStream out, TlqEventInfo tlqEventInfo) throws IOException {
		
		// Offsets 0, 4, 8 and 16 match the running count only when evFlag holds EVENTFLGLEN (8)
		// bytes and reason holds EVENTREASONLEN (128); TlqEventInfo.checkValue resizes both arrays
		// to those lengths.
		int i = 0; 
		int before = 0;
		before = checkOffsetInWrite(out,eventInfoOffset,i++, before);
		out.writeInt(tlqEventInfo.style);
		before += 4;
		
		before = checkOffsetInWrite(out,eventInfoOffset,i++, before);
		out.writeInt(tlqEventInfo.evTime);
		before += 4;
		
		before = checkOffsetInWrite(out,eventInfoOffset,i++, before);
		out.write(tlqEventInfo.evFlag);
		before += TlqEventInfo.EVENTFLGLEN;
		
		before = checkOffsetInWrite(out,eventInfoOffset,i++, before);
		out.write(tlqEventInfo.reason);
		before += TlqEventInfo.EVENTREASONLEN;
		
		checkSizeInWrite(out, before, sizeofEventInfo);
		
	}
	
	/**
	 * read EVENTINFO from InputStream
	 * @param in
	 * @param tlqEventInfo
	 * @throws IOException 
	 */
	public static void readEventInfo(DataInputStream in, TlqEventInfo tlqEventInfo) throws IOException {
		
		// readFully fills evFlag and reason at their current lengths, so those arrays must already
		// have the constant sizes for the offsets to line up.
		int i = 0; 
		int before = 0;
		before = checkOffsetInRead(in,eventInfoOffset,i++, before);
		tlqEventInfo.style = in.readInt();
		before += 4;
		
		before = checkOffsetInRead(in,eventInfoOffset,i++, before);
		tlqEventInfo.evTime = in.readInt();
		before += 4;
		
		before = checkOffsetInRead(in,eventInfoOffset,i++, before);
		in.readFully(tlqEventInfo.evFlag);
		before += TlqEventInfo.EVENTFLGLEN;
		
		before = checkOffsetInRead(in,eventInfoOffset,i++, before);
		in.readFully(tlqEventInfo.reason);
		before += TlqEventInfo.EVENTREASONLEN;
		
		checkSizeInRead(in, before, sizeofEventInfo);
		
	}
		
	/** 
	 * write the PS information to OutputStream
	 * @param out
	 * @param tlqPS
	 * @throws IOException
	 */
	public static void writePsInfo(DataOutputStream out, TlqPSInfo tlqPS) throws IOException {
		
		// After begtime, before is 263 and checkSizeInWrite appends one zero byte to reach 264.
		int i = 0;
		int before = 0;
		before = checkOffsetInWrite(out, psInfoOffset, i++ , before);
		// The topicName array must be FULLTOPICLEN + 1 bytes long to match the advance below.
		out.write(tlqPS.topicName);
		before += TlqPSInfo.FULLTOPICLEN + 1;               //topic_name
		
		before = checkOffsetInWrite(out, psInfoOffset, i++ , before);
		out.writeByte(tlqPS.persistFlag);
		before += 1;              //persistence_flag
		
		before = checkOffsetInWrite(out, psInfoOffset, i++ , before);
		out.writeByte(tlqPS.pubFlag);
		before += 1;            //pub_flag
		
		before = checkOffsetInWrite(out, psInfoOffset, i++ , before);
		// BegTime lands at byte 259, right after the two flag bytes, with no 4-byte alignment.
		out.writeInt(tlqPS.BegTime);
		before += 4;          //begtime
		
		checkSizeInWrite(out, before, sizeofPsInfo);
	}
	
	/** 
	 * read the PS information from InputStream
	 * @param in
	 * @param tlqPS
	 * @throws IOException
	 */
	public static void readPsInfo(DataInputStream in, TlqPSInfo tlqPS) throws IOException {
		
		// Mirrors writePsInfo; the final call skips the one trailing byte at 263.
		int i = 0;
		int before = 0;
		before = checkOffsetInRead(in, psInfoOffset, i++ , before);
		in.readFully(tlqPS.topicName);
		before += TlqPSInfo.FULLTOPICLEN + 1;               //topic_name
		
		before = checkOffsetInRead(in, psInfoOffset, i++ , before);
		tlqPS.persistFlag = in.readByte();
		before += 1;              //persistence_flag
		
		before = checkOffsetInRead(in, psInfoOffset, i++ , before);
		tlqPS.pubFlag = in.readByte();
		before += 1;            //pub_flag
		
		before = checkOffsetInRead(in, psInfoOffset, i++ , before);
		tlqPS.BegTime = in.readInt();
		before += 4;          //begtime
		
		checkSizeInRead(in, before, sizeofPsInfo);
	}
	
	/**
	 * pad the DataOutputStream with zero bytes from expectLen up to realLen
	 * @param out
	 * @param expectLen
	 * @param realLen
	 * @throws IOException
	 */
	private static void checkSizeInWrite(DataOutputStream out, int expectLen,int realLen) throws IOException {
		// expectLen is the count of bytes written so far and realLen is the record size; the early
		// return gives the same result as a zero-count loop.
		if(expectLen == realLen)
			return;
		// When expectLen exceeds realLen, the count is negative and nothing is written, so an
		// oversized record is left as written.
		for(int i = 0; i < realLen - expectLen ; i++){
			out.writeByte(0);
		}
		return;
	}
	
	
	/**
	 * skip bytes of the DataInputStream from expectLen up to realLen
	 * @param in
	 * @param expectLen
	 * @param realLen
	 * @throws IOException
	 */
	private static void checkSizeInRead(DataInputStream in, int expectLen,int realLen) throws IOException {
		// Discards realLen - expectLen bytes one at a time; readByte throws EOFException if the
		// stream ends during the skip.
		if(expectLen == realLen)
			return;
		for(int i = 0; i < realLen - expectLen ; i++){
			in.readByte();
		}
		
		return;
	}
	
	/**
	 * if the before len is less than the expected offset, then fill the extra offset
	 * control the DataOutputStream
	 * @param out
	 * @param infoOffset
	 * @param count
	 * @param before
	 */
	private static int checkOffsetInWrite(DataOutputStream out,int[] infoOffset,int count, int before) throws IOException {
		// When before already equals or passes the offset, nothing is written and before comes
		// back unchanged; e.g. offset 232 with before 230 writes 2 zeros and returns 232. A count
		// beyond the table throws ArrayIndexOutOfBoundsException.
		if(infoOffset[count] > before){
			for(int i = 0; i < infoOffset[count] - before; i++)
				out.writeByte(0);
			before = infoOffset[count];
		}
		return before;
	}
	
	/**
	 * if the before len is less than the expected offset, then skip the extra offset
	 * control the DataInputStream 
	 * @param in
	 * @param infoOffset
	 * @param count
	 * @param before
	 */
	private static int checkOffsetInRead(DataInputStream in,int[] infoOffset,int count, int before) throws IOException {
		// Same rule as checkOffsetInWrite, but the gap bytes are read and discarded; an offset at
		// or below before consumes nothing.
		if(infoOffset[count] > before){
			for(int i = 0; i < infoOffset[count] - before; i++)
				in.readByte();
			before = infoOffset[count];
		}
		return before;
	}
}
