/*
 * Maps session-style calls onto the com.pelbevia.tlq.base client. tlqLogin opens a TlqConnection
 * and a queue control unit and stores both in the TlqId; the transaction, put and get methods then
 * need them, and tlqLogout closes them. The int methods return 0 on success or -1 on failure. A
 * TlqException raised on failure is caught and kept in the TlqId so that tlqGetErr can report its
 * cause. tlqPutMsg and tlqGetMsg copy fields between TlqMsgInfo and TlqMessage, mapping priority
 * 10 to 9 on the way out and 9 back to 10 on the way in.
 */
package pelbevia.tlqadapter;

import com.pelbevia.tlq.base.TlqConnection;
import com.pelbevia.tlq.base.TlqException;
import com.pelbevia.tlq.base.TlqMessage;
import com.pelbevia.tlq.base.TlqMsgOpt;

/**
 * TLQ基本消息操作接口
 */

public class TlqInterface {

	/**
	 * 同步发送消息时超过指定的等待时间
	 */
	public static final int		EVENT_M_STMOUT 	= (1 << 0);
	/**
	 * 创建消息时指定的在指定时间内应答未到达事件
	 */
	public static final int		EVENT_M_RTMOUT 	= (1 << 1);
	/**
	 * 向备节点发送数据失败事件
	 */
	public static final int		EVENT_M_BSNDFAIL 	= (1 << 2);
	/**
	 * 向目的节点发送数据失败事件
	 */
	public static final int		EVENT_M_SNDFAIL	= (1 << 3);
	/**
	 * 应答消息对应的原消息未到达或因原消息已超时而未到达事件
	 */
	public static final int		EVENT_M_KRCVFAIL	= (1 << 4);
	/**
	 * 消息到来触发接收事件
	 */
	public static final int		EVENT_M_RECEIVE 	= (1 << 6); 
	/**
	 * 消息操作完成事件
	 */
	public static final int		EVENT_M_RCVOVER 	= (1 << 7); 
	/**
	 * 操作结果应答事件
	 */
	public static final int		EVENT_M_APRCV 	= (1 << 8); 
	/**
	 * 消息被删除事件
	 */
	public static final int		EVENT_M_DELETE 	= (1 << 9);
	/**
	 * 消息开始发送事件
	 */
	public static final int		EVENT_M_KBEGINSND = (1 << 10);
	/**
	 * 消息发送完成事件
	 */
	public static final int		EVENT_M_SNDOVER 	= (1 << 11); 
	/**
	 * Node连通事件
	 */
	public static final int		EVENT_N_CONNECT 	= (1 << 12);
	/**
	 * Node断链/断网事件
	 */
	public static final int		EVENT_N_OFFLINE 	= (1 << 13);
	/**
	 * 消息应答等待超时事件
	 */
	public static final int		EVENT_M_WAITACKTMOUT 	= (1 << 14);
	/**
	 * 消息被迁移后迁移超时事件
	 */
	public static final int		EVENT_M_WAITDEALTMOUT 	= (1 << 15);
	/**
	 * 依据本地配置确认消息已经被接收事件
	 */
	public static final int		EVENT_M_CHKRCVEND 	= (1 << 16);
	/**
	 * 某一APID对应的客户端进程已死事件
	 */
	public static final int		EVENT_P_APDEAD 	= (1 << 20); 
	/**
	 * 获取所需筛选接听端全部状态
	 */
	public static final int		T_STAT_ALL 	= ( -1 );  
	/**
	 * 发送端阻塞等待状态
	 */
	public static final int		T_STAT_SNDQ_WAITING 	= 0;
	/**
	 * 发送端正在发送状态
	 */
	public static final int		T_STAT_SNDQ_SENDING 	= 1;
	/**
	 * 接收端正在接收状态
	 */
	public static final int		T_STAT_RCVQ_RECEIVING 	= 0;
	/**
	 * 接收端接收完成状态
	 */
	public static final int		T_STAT_RCVQ_READY 	= 1; 
	
	static int idCount =0;
	
	/***
	*建立同主机节点的连接
	*@param     TlqId
	*@return	返回错误码，TLQ_FAIL/TLQ_SUCCESS
	***/
	public	static int tlqConn(TlqId id)
	{
		// Does no work and returns 0; the connection is created by tlqLogin.
		return 0;
	}
	/***
	*断开与当前节点的连接
	*@param     TlqId
	*@return	返回错误码，TLQ_FAIL/TLQ_SUCCESS
	***/
	public	static int tlqDisconn(TlqId id)
	{

		return 0;
	}
	/***
	*作用	建立连接并打开发送队列控制单元
	*@param	  TlqId 
	*@param  loginFlag 登陆标志（未使用）
	*@return 返回错误码，TLQ_FAIL/TLQ_SUCCESS
	***/
	public	static int tlqLogin(TlqId id, int loginFlag)
	{
		// loginFlag is not read. Any connection or unit already held by id is replaced without
		// being closed.
		int iRet=0;
		// Every login opens the unit named sendqcu, and the put, get and transaction methods all
		// go through this unit.
		String qcuName="sendqcu";
		try
		{
			id.tlqConn7 = new TlqConnection();	
			id.tlqOpenQcu7 = id.tlqConn7.openQCU(qcuName);
	
		}
		catch(TlqException e)
		{
		    // Only login also prints the stack trace. The exception is kept for tlqGetErr, and if
		    // openQCU fails, the new connection stays in id.
		    e.printStackTrace();
			iRet = -1;
			id.exception = e;
		}		
		return iRet;
	}
	/***
	*作用	登出并退出指定队列
	*@param  TLQ_ID 
	*@return 返回错误码，TLQ_FAIL/TLQ_SUCCESS
	***/
	public	static int tlqLogout(TlqId id)
	{
		int iRet = 0;
	 	// A null id does nothing and returns 0. The unit is closed before the connection, and each
	 	// close is tried even if the other failed; if both fail, the connection's exception
	 	// overwrites the unit's.
	 	if( id != null  )
		 {
		 	if( id.tlqOpenQcu7 != null )
		 	{
		 		try 
		 		{
					id.tlqOpenQcu7.close();
				} 
		 		catch (TlqException e) 
		 		{
					iRet = -1;  
					id.exception = e;
				}
		 	}
	
	 		if( id.tlqConn7 != null )
	 		{
	 			try 
	 			{
					id.tlqConn7.close();
				} 
	 			catch (TlqException e) 
	 			{
					iRet = -1;
					id.exception = e;
				}
	 		}
		}
		return iRet;
		
	}
	/***
	*作用 开始事务处理
	*@param    TlqId 
	*@return     返回错误码，TLQ_FAIL/TLQ_SUCCESS
	***/
	public	static int tlqBegin(TlqId id)
	{			
		int iRet = 0;
		
		// Begin, commit and rollback all need an earlier successful tlqLogin. Without one they
		// return -1 but leave exception as it was, so tlqGetErr then shows an older cause or an
		// empty string.
		if( id != null && id.tlqOpenQcu7 != null )
		{
			try 
			{
				id.tlqOpenQcu7.txBegin();
			} 
			catch (TlqException e) 
			{
				iRet = -1;
				id.exception = e;  
			}
		}
		else
		{	
			iRet = -1;
		}

		return iRet;
		
	}
	/***
	*作用 事务提交
	*@param	   TlqId
	*@return    返回错误码，TLQ_FAIL/TLQ_SUCCESS
	***/
	public	static int tlqCommit(TlqId id)
	{				
		int iRet = 0;
		
		if( id != null && id.tlqOpenQcu7 != null )
		{
			try 
			{
				id.tlqOpenQcu7.txCommit();
			} 
			catch (TlqException e) 
			{
				iRet = -1;  
				id.exception = e;
			}
		}
		else
		{	
			iRet = -1;
		}

		return iRet;
	}
	/***
	*作用 事务回滚
	*@param   TlqId
	*@return  返回错误码，TLQ_FAIL/TLQ_SUCCESS
	***/
	public	static int tlqRollback(TlqId id)
	{			
		int iRet = 0;
		
		if( id != null && id.tlqOpenQcu7 != null )
		{
			try 
			{
				id.tlqOpenQcu7.txRollback();
			} 
			catch (TlqException e) 
			{
				iRet = -1;
				id.exception = e;
			}
		}
		else
		{	
			iRet = -1;
		}
		
		return iRet;
		
	}
	/***
	*作用 将消息放入到发送队列
	*@param    TlqId 用户信息
	*@param 	TlqMsgInfo 待发送的消息
	*@param 	舍弃字段，置0
	*@return    返回错误码，TLQ_FAIL/TLQ_SUCCESS
	***/
	public	static int tlqPutMsg(TlqId id, TlqMsgInfo msg,int retNum)
	{
		int iRet=0;
		// A new message and option object is built for each call; retNum is not read.
		TlqMessage message = new TlqMessage();
		TlqMsgOpt  tmpTlqMsgOpt = new TlqMsgOpt();
		
		try
		{
			// msgType and priorNo are narrowed to char, and msgLen is passed unchanged as MsgSize,
			// so the TlqMsgInfo default of -1 reaches the client unless the caller sets it.
			message.MsgType = (char)msg.msgType;
			message.MsgSize = msg.msgLen;
			message.setMsgData(msg.msgContent);
			if(msg.usrContext!=null)
				message.setUsrContext(msg.usrContext);
			// Persistence is fixed at 1 for every put.
			message.Persistence = 1;
			// Priority 10 is sent as 9 and any other value as it is. tlqGetMsg maps 9 back to 10,
			// so a message put with priorNo 9 or 10 is read back as 10.
			if(msg.priorNo ==10)
				message.Priority=9;
			else
				message.Priority=(char)msg.priorNo;
			message.Expiry = msg.expiry;
			// queName bytes are decoded with the platform default charset. A null queName or
			// tlqOpenQcu7 throws NullPointerException, which is not caught here.
			tmpTlqMsgOpt.QueName = new String (msg.queName);
			tmpTlqMsgOpt.RemoveFileFlag = (char)( (msg.removeFileFlag) ? 1 : 0);
			id.tlqOpenQcu7.putMessage(message, tmpTlqMsgOpt);
			
		}
		catch(TlqException e)
		{
			iRet = -1;
			id.exception = e;
		}		
		return iRet;
	}
	/***
	*作用 获取消息接口
	*@param 		TlqId
	*@param    TlqMsgInfo 指定队列名，并存放获取到的消息。
	*@param 	retNum 等待消息的时间
	*@return     返回错误码，TLQ_FAIL/TLQ_SUCCESS
	***/
	public	static int tlqGetMsg(TlqId id,TlqMsgInfo msg,int retNum)
	{
		int iRet=0;
		TlqMessage message = new TlqMessage();
		TlqMsgOpt  tmpTlqMsgOpt = new TlqMsgOpt();
		String message_info="";
		try
		{
			tmpTlqMsgOpt.QueName=new String(msg.queName);
			// retNum becomes the client's wait interval. msg is filled only after getMessage
			// returns, so a TlqException leaves it untouched.
			tmpTlqMsgOpt.WaitInterval = retNum;
			tmpTlqMsgOpt.OperateType=0;
			id.tlqOpenQcu7.getMessage(message, tmpTlqMsgOpt);

			//成员赋值
			//消息上下文
			msg.usrContext = message.getUsrContext();
			//消息类型
			msg.msgType = message.MsgType;
			///消息ID，格式为 <time,id,rgsLoc>
			msg.msgId= new TlqMsgId();
			// MsgId text is expected as <time,id,rgsLoc>. For example, in <1700,12,3> the '<' is
			// at 0, the first ',' at 5, the last ',' at 8 and the '>' at 10, giving time 1700, id
			// 12 and rgsLoc 3. A field whose delimiters are missing stays 0 from the new TlqMsgId.
			// A non-numeric field throws NumberFormatException, which the TlqException handler
			// does not catch.
			message_info=new String(message.MsgId);
			int front_index=-1,middle_index=-1,latter_index=-1;
			front_index = message_info.indexOf('<');
			middle_index = message_info.indexOf(',');
			latter_index = message_info.lastIndexOf(',');
			if(front_index!=-1&&middle_index!=-1){
			String time = message_info.substring(front_index+1,middle_index);
			msg.msgId.time = Integer.parseInt(time);}
			if(latter_index!=-1&&middle_index!=-1){
			String idStr = message_info.substring(middle_index + 1, latter_index);
			msg.msgId.id = Short.parseShort(idStr);}
			int end_index = message_info.lastIndexOf('>');
			if(latter_index!=-1&&end_index!=-1){
			String rgsLoc = message_info.substring(latter_index + 1, end_index);
			msg.msgId.rgsLoc = Short.parseShort(rgsLoc);}
			//失效时间
			msg.expiry=message.Expiry;
			//消息优先级
			if(message.Priority ==9)
				msg.priorNo=10;
			else
				msg.priorNo=message.Priority;
            //消息内容
			msg.msgContent=message.getMsgData();
			//消息长度
			msg.msgLen=message.MsgSize;
		
			
		}
		catch(TlqException e)
		{
			iRet = -1;
			id.exception = e;
		}		
		return iRet;
	}
	/***
	*作用      获取最新的错误串描述
	*参数	     TlqId
	*返回值     返回错误串
	***/
	public	static String tlqGetErr(TlqId id)
	{
		// Returns the cause of the last TlqException stored in id, or an empty string when none is
		// stored. Success never clears exception, so an old cause can still be reported after
		// later successful calls.
		String errString=null;
		byte[] bRet = tlqGetErrFromTLQ(id); 
		// The cause goes to bytes and back with the platform default charset.
		errString = new String(bRet);
		
		return errString;
	}
	
	private	static byte[] tlqGetErrFromTLQ(TlqId id)
	{
		byte[]  bRet  = null;
		String  cause = null;
		
		if( id != null && id.exception != null )
		{
			cause  = id.exception.getErrorCause();
			bRet   = cause.getBytes();
		}
		else
		{
			bRet = new byte[0];
		}
		
		return bRet;
		
	}

}
