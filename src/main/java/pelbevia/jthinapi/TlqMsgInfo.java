/*
 * Carries one queue message, its content, queue name, priority, expiry, ids and flags, as public
 * fields that tlqPutMsg reads and tlqGetMsg fills. checkValue validates type and length and pads
 * each byte-array field to its fixed size, creating arrays or ids that are null. The copy
 * constructor gives a deep copy with or without content, while changeToNet and getValueFromNet
 * move fields to and from MsgInfoOnNet, sharing arrays and ids instead of copying them.
 */
package pelbevia.jthinapi;

/**
 * "TlqMsgInfo"类定义了要进队列中存放的一个完整消息的信息，以及向消息队列中放入的消息的特征数据
 */

public class TlqMsgInfo implements Cloneable{
	/**
	 * Limits used by checkValue; name fields are padded to these plus one byte, e.g. queName to 41
	 * bytes, while versionId and msgSize use VERSIONID_SIZE and LONG_INT_MAXLEN without the extra
	 * byte.
	 */
	public final static int MSGNAMELEN = 48;
	public final static int NAMELEN = 20;
	public final static int QNAMELEN = 40;	
	public final static int USRCONTEXTLEN = 64;
	
	/**
	 * checkValue rejects any msgType other than these two.
	 */
	public final static int BUF_MSG=0;	
	public final static int FILE_MSG=1;
	public final static int LOG_ON=1;
	public final static int LOG_OFF=0;
	/**
	 * tlqPutMsg sends priorNo 10 as 9 and tlqGetMsg maps 9 back to 10; other values pass
	 * unchanged.
	 */
	public final static int PRIOR_LOW=2;  
	public final static int PRIOR_NORMAL=4; 
	public final static int PRIOR_HIGH=6; 

	public final static int VERSIONID_SIZE  = 4 ; //定义了版本ID的大小（字节）
	public final static int LONG_INT_MAXLEN = 32; //定义了消息长度号的最大长度	

	public byte versionId[];/* 版本ID */
	public int msgType;/*消息类型*/
	public byte msgName[];/*消息名称*/
	public byte usrContext[];/*上下文数据（取决于不同的工作模式,可以是队列名称,可以是服务名,可以为空）*/
	
	public boolean removeFileFlag; /* 存放文件版模式下,放进服务器保存时是否删除原文件标志 */
	public boolean compressFlag;
	public boolean cryptFlag;
	//根据接口文档的约定，对应于名字为[PriorNo]这个变量，其实就是消息的优先级
	public int priorNo; /* 消息优先级 */
	public byte queName[];             /* 队列名                     */
	//根据接口文档的约定，对应于名字为[Expiry]这个变量，其实就是消息的过期时间
	public int expiry;               /* 过期时间                   */
	//根据接口文档的约定，对应于名字为[MsgSize]这个变量，其实就是消息的长度
	public int msgLen;
	
	public 	int  reportType;        /* 报告类型                    */
	public 	byte  reportQName[];  /* 报告队列名                  */
	/* 关联消息ID                  */
	public 	TlqMsgId corrMsgId;

	public int logFlag;         /* 日志日记标识： 0 关,1 开   */ 
	

	/**
	 * Separate from priorNo; tlqPutMsg and tlqGetMsg use only priorNo.
	 */
	public int priority;              /* 消息优先级*/ 
	public int orgMsgLen;            /* 流水时消息原始长度        */
	
	public byte srcNode[];


	public byte msgSize[];/*消息长度号，数据结构：内存标记+空格+外存标记，如：BUF 1024 FILE FN 8192，备注：当FN(File Name)的时候，msgLen中存放的是文件大小*/
	public TlqMsgId msgId;/*消息ID，队列产生*/
	public short bigPktFlag;/*大包转小包标志*/
	public int funcFlag;/*用户自定义字段*/
	public byte msgContent[];/*消息全文*/
	
	/**
	 * Defaults: BUF_MSG, priorNo 4, expiry -1, zeroed versionId, srcNode and msgSize arrays, fresh
	 * ids, and an empty rather than null content array; name fields stay null until checkValue
	 * fills them.
	 */
	public TlqMsgInfo(){
		versionId = new byte[VERSIONID_SIZE];
		msgType = BUF_MSG;
		msgName = null;
		usrContext = null;
		removeFileFlag = false;	
		
		compressFlag = false;
		cryptFlag =    false;
		priorNo = PRIOR_NORMAL;
		queName = null;
		expiry = -1;
		msgLen = 0;
		
		reportType = 0;        /* 报告类型                    */
		reportQName = null;  /* 报告队列名                  */
		/* 关联消息ID                  */
		corrMsgId = new TlqMsgId();

		logFlag = 0;         /* 日志日记标识： 0 关,1 开   */ 
		

		priority = 0;              /* 消息优先级*/ 
		orgMsgLen = 0;            /* 流水时消息原始长度        */
		
		srcNode = new byte[NAMELEN + 1];


		msgSize = new byte[LONG_INT_MAXLEN];/*消息长度号*/
		msgId = new TlqMsgId();/*消息ID，队列产生*/
		bigPktFlag = 0;/*大包转小包标志*/
		funcFlag = 0;/*用户自定义字段*/
		msgContent = new byte[0];/*消息全文*/
	}

	/**
	 * 复制消息信息
	 * @param msgInfo 源消息信息
	 * @param flag 是否复制消息全文
	 */
	public TlqMsgInfo( TlqMsgInfo msgInfo, boolean flag ){
		// Arrays are cloned and ids copied through TlqMsgId.clone, so the copy shares no mutable
		// state with the source; null fields stay null.
		if( msgInfo.versionId == null )
			this.versionId = null;
		else	
			this.versionId = msgInfo.versionId.clone() ;
		this.msgType    =  msgInfo.msgType ;
		
        if( msgInfo.msgName == null)
            this.msgName = null;
        else	
          this.msgName =  msgInfo.msgName.clone();

        if( msgInfo.usrContext == null )
            this.usrContext = null;
        else	
          this.usrContext =  msgInfo.usrContext.clone();
        
        this.removeFileFlag = msgInfo.removeFileFlag;
		this.logFlag = msgInfo.logFlag;
		//加压加密标志
		this.compressFlag = msgInfo.compressFlag;
		this.cryptFlag = msgInfo.cryptFlag;
		//end
		this.priorNo = msgInfo.priorNo;
		if( msgInfo.queName == null)
			this.queName = null;
		else
            this.queName = msgInfo.queName.clone();

        this.expiry = msgInfo.expiry ;
        this.msgLen = msgInfo.msgLen ;
        this.reportType = msgInfo.reportType ;
        if( msgInfo.reportQName == null)
            this.reportQName = null;
        else	
           this.reportQName =  msgInfo.reportQName.clone();
		
		if( msgInfo.corrMsgId == null )
          this.corrMsgId = null;
		else
          this.corrMsgId = ( TlqMsgId )msgInfo.corrMsgId.clone();
		

		this.priority = msgInfo.priority;
        this.orgMsgLen = msgInfo.orgMsgLen ;
        if( msgInfo.srcNode == null )
          this.srcNode = null ;
        else
          this.srcNode =  msgInfo.srcNode.clone();
        if( msgInfo.msgSize == null )
          this.msgSize = null ;
        else
          this.msgSize =  msgInfo.msgSize.clone();
        if( msgInfo.msgId == null )
          this.msgId = null;
        else
          this.msgId = (TlqMsgId)msgInfo.msgId.clone();

        // With flag false the content becomes null, not an empty array; partClone passes false to
        // copy everything but the content.
        if( ( msgInfo.msgContent == null) || (flag == false) )
          this.msgContent = null;
        else
          this.msgContent = msgInfo.msgContent.clone();
        this.bigPktFlag = msgInfo.bigPktFlag;
		this.funcFlag = msgInfo.funcFlag;
	}

    /**
     * Arrays and ids are shared, so changes through either object show in the other. Numeric
     * fields are narrowed with byte casts, so e.g. a priority of 300 is sent as 44; booleans
     * become 1 or 0.
     */
    public MsgInfoOnNet changeToNet(){
    	MsgInfoOnNet msgInfoOnNet = new MsgInfoOnNet();
    	msgInfoOnNet.versionId = this.versionId ;
        msgInfoOnNet.msgType = (byte)this.msgType ;
        msgInfoOnNet.msgName = this.msgName;
        msgInfoOnNet.usrContext = this.usrContext ;
        if( this.removeFileFlag )
          msgInfoOnNet.removeFileFlag = 1;
        else
          msgInfoOnNet.removeFileFlag = 0;
        //加压加密标志
         if(this.compressFlag)
     	   msgInfoOnNet.compressFlag = 1 ;
         else
     	   msgInfoOnNet.compressFlag = 0 ;
        if(this.cryptFlag)
     	   msgInfoOnNet.cryptFlag = 1 ;
        else
      	   msgInfoOnNet.cryptFlag = 0;
        //end
        msgInfoOnNet.priorNo = (byte)this.priorNo;
        msgInfoOnNet.queName = this.queName ;
        msgInfoOnNet.expiry = this.expiry ;
        msgInfoOnNet.msgLen = this.msgLen ;
        
        msgInfoOnNet.reportType = this.reportType ;
        msgInfoOnNet.reportQName = this.reportQName ;
        
        msgInfoOnNet.corrMsgId = this.corrMsgId;
        msgInfoOnNet.logFlag = (byte)this.logFlag;
        
        msgInfoOnNet.priority = (byte)this.priority;
        msgInfoOnNet.orgMsgLen = this.orgMsgLen ;
        
        msgInfoOnNet.srcNode = this.srcNode ;
        msgInfoOnNet.msgSize = this.msgSize ;
        msgInfoOnNet.msgId = this.msgId;
        msgInfoOnNet.bigPktFlag = (byte)this.bigPktFlag;
        msgInfoOnNet.funcFlag = this.funcFlag ;

        msgInfoOnNet.msgContent = this.msgContent ;
        return msgInfoOnNet;

    }
    
    /**
     * Inverse of changeToNet, again sharing arrays and ids; a flag counts as true only when it is
     * exactly 1, so a value such as 2 reads as false.
     */
    public void getValueFromNet( MsgInfoOnNet msgInfoOnNet ){

    	this.versionId = msgInfoOnNet.versionId ;
        this.msgType = msgInfoOnNet.msgType ;
        this.msgName = msgInfoOnNet.msgName;

        this.usrContext = msgInfoOnNet.usrContext ;
        if( msgInfoOnNet.removeFileFlag  == 1)
          this.removeFileFlag = true;
        else
          this.removeFileFlag = false;
        //加压加密标志
        if(msgInfoOnNet.compressFlag == 1 )
      	   this.compressFlag = true ;
         else
      	   this.compressFlag = false ;
        if(msgInfoOnNet.cryptFlag == 1)
      	  this.cryptFlag = true ;
        else
          this.cryptFlag = false;
        //end
        this.priorNo = msgInfoOnNet.priorNo;
        this.queName = msgInfoOnNet.queName ;
        
        this.expiry = msgInfoOnNet.expiry ;
        this.msgLen = msgInfoOnNet.msgLen;
        
        this.reportType = msgInfoOnNet.reportType ;
        this.reportQName = msgInfoOnNet.reportQName ;
        
        this.corrMsgId = msgInfoOnNet.corrMsgId;
        this.logFlag = msgInfoOnNet.logFlag ;
        
        this.priority = msgInfoOnNet.priority;
        this.orgMsgLen = msgInfoOnNet.orgMsgLen ;
        
        this.srcNode = msgInfoOnNet.srcNode ;
        this.msgSize = msgInfoOnNet.msgSize ;
        this.msgId = msgInfoOnNet.msgId;
        this.bigPktFlag = msgInfoOnNet.bigPktFlag;
        this.funcFlag = msgInfoOnNet.funcFlag ;
        this.msgContent = msgInfoOnNet.msgContent;
        
    }


	public Object clone(){
		return new TlqMsgInfo( this,true );
	}

	public Object partClone(){
		return new TlqMsgInfo( this,false );
	}
	
	//检查消息的值， 作有效性控制
	public boolean checkValue(){
		// Validation also changes the object: a negative expiry such as -5 becomes -1, and arrays
		// padded before a later check fails stay padded, so a false result can leave fields
		// already modified.
		if ( msgType != BUF_MSG && msgType != FILE_MSG)    
			return false;
		
		// Check the expiry	
		if (expiry < 0)    expiry = -1;  

		if ( msgLen < 0 ){  //当msgLen<0时，返回false
			return false;			
		}
		
		if( versionId == null ){
			versionId = new byte[VERSIONID_SIZE]; 
		}
		else{			
			// A versionId of up to 4 bytes is kept left-aligned in a new zeroed 4-byte array; a
			// longer one fails.
			if ( versionId.length > VERSIONID_SIZE )
				return false;  
			else
				this.versionId = completeArray(versionId, VERSIONID_SIZE);
		}
		
		if( msgName == null ){
			msgName = new byte[MSGNAMELEN + 1]; 
		}
		else{			
			if ( msgName.length > (MSGNAMELEN + 1))
				return false;  
			else
				this.msgName = completeArray(msgName, MSGNAMELEN + 1);
		}
		
		if( usrContext == null ){
			usrContext = new byte[USRCONTEXTLEN + 1]; 
		}
		else{			
			if ( usrContext.length > (USRCONTEXTLEN + 1))
				return false;  
			else
				this.usrContext = completeArray(usrContext, USRCONTEXTLEN + 1);
		}
	
		// Example: queName "abcdef" (6 bytes) becomes a 41-byte array whose bytes 6 to 40 are
		// zero; 42 bytes or more returns false.
		if( queName == null ){
			queName = new byte[QNAMELEN + 1]; 
		}
		else {	
			if ( queName.length > ( QNAMELEN + 1))
				return false;  
			else
				this.queName = completeArray(queName,QNAMELEN + 1);
		}
		
		// Unlike the fields above, reportQName, srcNode and msgSize are created when null and then
		// padded as well, so a fresh array is copied once more.
		if( reportQName == null ){
			reportQName = new byte[QNAMELEN + 1]; 
		}
		if ( reportQName.length > (QNAMELEN + 1))
			return false;  
		else
			this.reportQName = completeArray(reportQName,QNAMELEN + 1);
		
		if( srcNode == null ){
			srcNode = new byte[NAMELEN + 1]; 
		}
		if ( srcNode.length > (NAMELEN + 1))
			return false;  
		else
			this.srcNode = completeArray(srcNode, NAMELEN +1);
		
		if( msgSize == null ){
			msgSize = new byte[LONG_INT_MAXLEN]; 
		}
		
		if ( msgSize.length >  LONG_INT_MAXLEN )
			return false;  
		else
			this.msgSize = completeArray(msgSize, LONG_INT_MAXLEN);
		
		// Missing ids are replaced by zeroed ones; existing ids are kept.
		if( corrMsgId == null ){
			this.corrMsgId = new TlqMsgId(); 
		}
		if( msgId == null ){
			this.msgId = new TlqMsgId(); 
		}
			
		return true;
	}
	
	/**
	 * Copies source into the start of a new zeroed array of size max; callers check source.length
	 * <= max first, since a longer source would throw ArrayIndexOutOfBoundsException.
	 */
	private byte[] completeArray( byte[] source, int max){
		byte[] arr;
		arr = new byte[max];
		for (int i = 0;i < source.length; i++)
			arr[i] = source[i];
		return arr;
	}


/**
 * Both names pass: "abcdef" is 6 bytes and the 26-letter name is 26 bytes, each within the 41-byte
 * limit, so both checks print Valid message.
 */
private static void testMsgInfo(){
	TlqMsgInfo msgInfo = new TlqMsgInfo();		
	msgInfo.queName = "abcdef".getBytes();
	msgInfo.msgType = TlqMsgInfo.FILE_MSG;
	
	if ( msgInfo.checkValue() == true )
	  System.out.println("Valid message"); 
	else
	  System.out.println("Invalid message");
	
	msgInfo.queName = "abcdefghijklmnopqrstuvwxyz".getBytes();
	msgInfo.msgType = TlqMsgInfo.FILE_MSG;
	
	if ( msgInfo.checkValue() == true )
	  System.out.println("Valid message"); 
	else
	  System.out.println("Invalid message");	
}

public static void main(String[] args) {
	TlqMsgInfo.testMsgInfo();
}

}
