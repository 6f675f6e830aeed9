package pelbevia.jthinapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Fixed-layout message header exchanged over the network. The message content is not part of what
 * is written or read.
 */
public class MsgInfoOnNet
{
	public byte[] versionId = null;	/*  Version of a structure */
	public byte   msgType;		/*  Type of message data */
	public byte[] msgName = null;		
	public byte[] usrContext = null;	/*  Userdefined context */
	public byte   removeFileFlag;	/*  Whether the file body of the context is removed after it is dealt with */
	public byte   compressFlag;	/*  Whether the message may be transferred compressed */
	public byte   cryptFlag;	/*  Whether the message may be transferred encrypted */
	public byte   priorNo;
	public byte[] queName = null;		
	public int   expiry;		/*  Expiration time of a message */
	public int   msgLen;		/*  Length of message content after compression (bytes)  */
	public int   reportType;	/*  Kind of report requested for the message */
	public byte[] reportQName = null;	/*  The queue that report message will be put on  */
	public TlqMsgId  corrMsgId;	/*  Message ID of request queue  */
	public byte   logFlag;
	public byte   priority;		/*  The priority of the message */
	public int   orgMsgLen;		/*  Original message length  */
	public byte[] srcNode = null;	
	public byte[] msgSize = null;
	public TlqMsgId  msgId;		/*  Message ID  */
	public byte   bigPktFlag;	/*  Support big packet  */
	public int   funcFlag;

	public byte[] msgContent = null; /*  Message content  */

	/**
	 * The field order must match readMessageInfo exactly. Byte arrays are written raw with no
	 * length prefix, ints are written big-endian, and corrMsgId and msgId must be non-null.
	 */
	public void writeMessageInfo(DataOutputStream out) throws IOException
	{
		out.write(versionId);
		out.writeByte(msgType);
		out.write(msgName);
		out.write(usrContext);
		out.writeByte(removeFileFlag);
		out.writeByte(compressFlag);
		out.writeByte(cryptFlag);
		out.writeByte(priorNo);
		out.write(queName);
		out.writeInt(expiry);
		out.writeInt(msgLen);
		out.writeInt(reportType);
		out.write(reportQName);
		corrMsgId.writeMessageId(out);
		out.writeByte(logFlag);
		out.writeByte(priority);
		out.writeInt(orgMsgLen);
		out.write(srcNode);
		out.write(msgSize);	
		msgId.writeMessageId(out);
		out.writeByte(bigPktFlag);
		out.writeInt(funcFlag);
	}
	
	/**
	 * Every byte array must already be allocated at the sender's length, because readFully fills
	 * exactly that many bytes. corrMsgId and msgId must be non-null. A short stream throws
	 * EOFException.
	 */
	public void readMessageInfo(DataInputStream in) throws IOException
	{
		in.readFully(versionId);
		msgType   = in.readByte();
		in.readFully(msgName);
		in.readFully(usrContext);
		removeFileFlag  = in.readByte();
		compressFlag   = in.readByte();
		cryptFlag	= in.readByte();
		priorNo	  = in.readByte();
		in.readFully(queName);
		expiry		 = in.readInt();
		msgLen		 = in.readInt();
		reportType	 = in.readInt();
		in.readFully(reportQName);
		corrMsgId.readMessageId(in);
		logFlag	  = in.readByte();
		priority	  = in.readByte();
		orgMsgLen	 = in.readInt();
		in.readFully(srcNode);
		in.readFully(msgSize);	
		msgId.readMessageId(in);
		bigPktFlag  = in.readByte();
		funcFlag		= in.readInt();
	}

}
