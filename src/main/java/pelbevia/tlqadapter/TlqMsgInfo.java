/*
 * Holds one message's header fields and payload as they pass between callers and TlqInterface or
 * the native adapter. The default constructor sets empty arrays, normal priority, buffer type and
 * msgLen -1. The copy constructor deep-copies every array and TlqMsgId; clone keeps the payload
 * and partClone drops it.
 */
package pelbevia.tlqadapter;

public class TlqMsgInfo implements Cloneable
{
	public static final int MSGNAMELEN    = 48;
	public static final int QNAMELEN      = 40;
	public static final int		NAMELEN		= 20;
	public static final int USRCONTEXTLEN = 64;
	public static final int				BUF_MSG		= 0; 
	public static final int				FILE_MSG		= 1; 
	public static final int LOG_ON 		= 1; 
	public static final int LOG_OFF 	= 0;
	/**
	 * Named values for priorNo; TlqInterface.tlqPutMsg additionally maps 10 to 9 when sending.
	 */
	public static final int 			PRIOR_LOW = 2;
	public static final int 			PRIOR_NORMAL = 4;
	public static final int 			PRIOR_HIGH = 6;
	private static final int VERSIONID_SIZE = 4;

	private byte[] versionId;
	public int msgType;
	public byte[] msgName;
	public byte[] usrContext;
	public boolean removeFileFlag;	
	private int logFlag;
	
	public  boolean compressFlag;
	public  boolean cryptFlag;  
	public int priorNo; 
	public byte[] queName;
	public int expiry;
	public int msgLen; 
	public int reportType;
	public byte[] reportQName;
	public TlqMsgId corrMsgId;
	private int priority;
	private int orgMsgLen;
	public byte[] srcNode; 
	public TlqMsgId msgId;
	public  byte[] msgContent;
	private short bigPktFlag;
		
	public TlqMsgInfo()
	{		
		
		this.versionId 		= new byte[VERSIONID_SIZE];
		for(int i=0; i < this.versionId.length; i++)
		{			
			this.versionId[ 0 ] = 0;
		}
		
		this.msgType 		= BUF_MSG;
		this.msgName 		= new byte[ 0 ];
		this.usrContext 	= new byte[ 0 ];
		this.removeFileFlag	= false;
		this.logFlag		= LOG_OFF;
		this.compressFlag 	= false;
		this.cryptFlag 		= false;
		this.priorNo 		= PRIOR_NORMAL;
		this.queName 		= new byte[ 0 ];
		this.expiry 		= 0;
		// If the caller never sets msgLen, TlqInterface.tlqPutMsg passes this -1 unchanged as
		// MsgSize.
		this.msgLen 		= -1;
		this.reportType 	= 0;
		this.reportQName 	= new byte [ 0 ];
		this.corrMsgId 		= new TlqMsgId();
		this.priority 		= 0;
		this.orgMsgLen 		= 0;
		this.srcNode 		= new byte[ 0 ];				
		
		this.msgId 			= new TlqMsgId();
		// The payload starts null, while the other arrays start empty.
		this.msgContent     = null;
		this.bigPktFlag     = 0;

	}
	
	/**
	 * Each array is cloned, so the copy shares no buffers with other, and null fields stay null.
	 * When isGotMsgContent is false, msgContent is null even if other has one, so a header-only
	 * copy does not duplicate a large payload.
	 */
	public TlqMsgInfo(TlqMsgInfo other, boolean isGotMsgContent)
	{
		if( other.versionId == null )
			versionId = null;
		else
			versionId = other.versionId.clone();
		msgType = other.msgType;
		if( other.msgName == null )
			msgName = null;
		else
			msgName = other.msgName.clone();
		if( other.usrContext == null )
			usrContext = null;
		else
			usrContext = other.usrContext.clone();
		removeFileFlag = other.removeFileFlag;
		logFlag = other.logFlag;
		compressFlag = other.compressFlag;
		cryptFlag = other.cryptFlag;
		priorNo = other.priorNo;
		if( other.queName == null )
			queName = null;
		else
			queName = other.queName.clone();
		expiry = other.expiry;
		msgLen = other.msgLen;
		
		reportType = other.reportType;
		if( other.reportQName == null )
			reportQName = null;
		else
			reportQName = other.reportQName.clone();
		if( other.corrMsgId == null )
			corrMsgId = null;
		else
			corrMsgId = (TlqMsgId)other.corrMsgId.clone();
		priority = other.priority;
		orgMsgLen = other.orgMsgLen;
		if( other.srcNode == null )
			srcNode = null;
		else
			srcNode = other.srcNode.clone();
		if( other.msgId == null )
			msgId = null;
		else
			msgId = (TlqMsgId)other.msgId.clone();
		if( other.msgContent == null || !isGotMsgContent )
			msgContent = null;
		else
			msgContent = other.msgContent.clone();
		bigPktFlag = other.bigPktFlag;
	}
	
	// 拷贝 : 对象
	public Object clone() 
	{
		return new TlqMsgInfo(this, true);
	}
	
	/**
	 * Copies everything except msgContent, which is left null.
	 */
	public Object partClone() 
	{
		return new TlqMsgInfo(this, false);
	}
}
