/*
 * Drives the jtlq_adapter native library. Most operations are native methods that take the TlqId,
 * and the Java code adds a shared login count and timed polling. tlqLogin connects only when no
 * login is active, and tlqLogout disconnects when the last login ends; both are synchronized on
 * the class so the count stays consistent. tlqGetMsg, tlqGetEvent and tlqGetSubMsg call their
 * private native counterpart and retry every 100 ms while it reports no message. At the timeout
 * they stop and set tlqerrno.
 */
package pelbevia.tlqadapter;

/**
 * TLQ基本消息操作接口
 */
public class TlqInterfaceEx {

	/**
	 * Runs once when the class initialises; if the library cannot be found, System.loadLibrary
	 * throws UnsatisfiedLinkError.
	 */
	static
	{
		System.loadLibrary("jtlq_adapter"); 
	}
	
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
	 * Native return codes meaning no message is available yet. The polling loops retry only on
	 * these two; any other code, success or error, ends the loop and is returned.
	 */
	private  static  final int GETMSG_NOMSG = -6;
	private  static  final int GETMSG_NONE = -5;
	
	/**
	 * Counts active logins across all TlqId objects, not per id. Only the synchronized login and
	 * logout methods touch it; the other native methods are not synchronized.
	 */
	private  static int loginNum=0; 
	
	/*
	 * 下面为jni引用的c函数的定义
	 */
	private native static int	tlqConn ( TlqId objTlqId );

	private native static int	tlqDisconn ( TlqId objTlqId );
	
	private native static int	tlqLoginEx ( TlqId objTlqId, int iLoginFlag );

	private native static int	tlqLogoutEx ( TlqId objTlqId );

	public synchronized static int	tlqLogin ( TlqId objTlqId, int iLoginFlag )
	{
	    int int_rt = 0;
	    
	    if( 0 == loginNum )
	    {
		    // First login connects and then logs in. A failed connect returns its code without
		    // counting.
		    if( ( int_rt = tlqConn( objTlqId ) ) < 0 )
			{
				return int_rt;
			}
			
		    // A failed first login is undone by logging out and disconnecting, and its negative
		    // code is returned with loginNum still 0.
		    if( ( int_rt = tlqLoginEx( objTlqId, iLoginFlag ) ) < 0 )
		    {
		    	tlqLogoutEx( objTlqId );
		    	tlqDisconn( objTlqId );
		    }
		    else
		    {
		    	loginNum++;
		    }
		}
		else 
		{
			// Later logins reuse the existing connection, so a failure only logs out.
			if( ( int_rt = tlqLoginEx( objTlqId, iLoginFlag ) ) < 0 )
		    {
		    	tlqLogoutEx( objTlqId );
		    }
		    else
		    {
		    	loginNum++;
		    }
		}
	    
	    return int_rt;
	}
	
	public synchronized static int	tlqLogout ( TlqId objTlqId )
	{
	    int int_rt = 0;
	    
	    // With no active login, this returns 0 without calling native code. The last logout
	    // disconnects through whichever id is passed, and tlqDisconn's result is not returned.
	    if( loginNum > 0 )
	    {
			int_rt = tlqLogoutEx( objTlqId );
			loginNum--;
			if( 0 == loginNum  )
			{
				tlqDisconn( objTlqId );
			}
		}
	    
	    return int_rt;
	}	
	
	
	public native static int	tlqBegin ( TlqId objTlqId );

	public native static int	tlqCommit ( TlqId objTlqId );

	public native static int	tlqRollback ( TlqId objTlqId );
	
	public native static int	tlqPutMsg ( TlqId objTlqId, TlqMsgInfo aMsgInfo,int iRetInterval );
	private native static int	tlqGetEventEx ( TlqId objTlqId, byte[] queName, TlqMsgInfo pstMsgInfo, TlqEventInfo pstEventInfo );
	/**
	 * iTimeout counts seconds, since each retry sleeps 100 ms. For example, 2 gives tmp_iTimeout
	 * 20: 20 native calls with 19 sleeps, about 1.9 s. 0 gives a single attempt, and a negative
	 * value waits forever. The last native code is returned, so after a timeout the caller sees -5
	 * or -6 with tlqerrno set to TLQERR_NOMSG.
	 */
	public static int tlqGetEvent ( TlqId objTlqId, byte[] queName, TlqMsgInfo pstMsgInfo, TlqEventInfo pstEventInfo, int iTimeout )
	{
		int rtCode = -1;
		int tmp_iTimeout = 0;
		boolean bFlag = false ;// 默认不是永远等待
		if( iTimeout < 0 )
		{
			bFlag = true ;
		}
		else
		{
			// 214748364 is Integer.MAX_VALUE / 10 rounded down, so iTimeout * 10 cannot overflow.
			// Larger values are used directly as the attempt count, which waits about iTimeout /
			// 10 seconds.
			if(iTimeout<214748364){
			tmp_iTimeout = iTimeout *10;}
			else{
			tmp_iTimeout = iTimeout ; //如果超过循环次数的最大值，则按照循环次数的最大值计数
			}
		}

		rtCode = tlqGetEventEx( objTlqId, queName, pstMsgInfo, pstEventInfo );
		while( GETMSG_NOMSG == rtCode || GETMSG_NONE == rtCode )
			{
		   		// When waiting forever, short-circuiting skips the decrement. Otherwise the count
		   		// drops before each sleep, and the loop stops once it reaches 0.
		   		if( ! bFlag && --tmp_iTimeout <= 0 )
		   		{
		   			objTlqId.tlqerrno = TlqId.TLQERR_NOMSG;
		   			break;
		   		}
		   		else
		   		{
		   			// An interrupt restores the thread's interrupt flag and ends the wait as a
		   			// timeout does.
		   			try { Thread.sleep( 100 ); } catch( InterruptedException e ) { Thread.currentThread().interrupt(); objTlqId.tlqerrno = TlqId.TLQERR_NOMSG; break; }
		   		}

		   		rtCode = tlqGetEventEx( objTlqId, queName, pstMsgInfo, pstEventInfo );
			}
	    
		return ( rtCode );

	}

	
	private native static int	tlqGetMsgEx ( TlqId objTlqId, TlqMsgInfo pstMsgInfo );
	/**
	 * Same polling rules as tlqGetEvent, around tlqGetMsgEx.
	 */
	public static int	tlqGetMsg ( TlqId objTlqId, TlqMsgInfo pstMsgInfo, int iTimeout )
	{
		int rtCode = -1;
		int tmp_iTimeout = 0;
		boolean bFlag = false ;// 默认不是永远等待
		if( iTimeout < 0 )
		{
			bFlag = true ;
		}
		else{
			if(iTimeout<214748364){
			tmp_iTimeout = iTimeout *10;}
			else{
			tmp_iTimeout = iTimeout ; //如果超过循环次数的最大值，则按照循环次数的最大值计数
			}

		}

		rtCode = tlqGetMsgEx( objTlqId, pstMsgInfo);
		while( GETMSG_NOMSG == rtCode || GETMSG_NONE == rtCode )
			{
		   		if( ! bFlag && --tmp_iTimeout <= 0 )
		   		{
		   			objTlqId.tlqerrno = TlqId.TLQERR_NOMSG;
		   			break;
		   		}
		   		else
		   		{
		   			try { Thread.sleep( 100 ); } catch( InterruptedException e ) { Thread.currentThread().interrupt(); objTlqId.tlqerrno = TlqId.TLQERR_NOMSG; break; }
		   		}

		   		rtCode = tlqGetMsgEx( objTlqId, pstMsgInfo);
			}
	    
		return ( rtCode );

		
	}

	public static String	tlqGetErr ( TlqId objTlqId )
	{
	    // Native error bytes are decoded with the platform default charset.
	    byte[] bErr = tlqGetErrFromTLQ(objTlqId);	
	    
	    String strRet = new String(bErr);
	    
	    return strRet;
	}
	
	private native  static byte[] tlqGetErrFromTLQ ( TlqId objTlqId );

	public native static byte[] tlqGetLocalNode(TlqId objTlqId);

	/**
	 * The delete, publish and subscribe calls go straight to native code with no Java-side retry.
	 */
	public native static int	tlqDelMsg ( TlqId objTlqId, TlqMsgInfo pstMsgInfo, TlqEventInfo pstEventInfo );
	public native static int	tlqPub ( TlqId objTlqId, TlqMsgInfo msg, TlqPSInfo topic );
    public native static int tlqDelPub(TlqId objTlqId, TlqMsgInfo pstMsgInfo, TlqPSInfo pstTopicInfo);
	public native static int tlqSub(TlqId objTlqId, TlqMsgInfo pstMsgInfo, TlqPSInfo pstTopicInfo);
    public native static int tlqDelSub(TlqId objTlqId, TlqMsgInfo msg, TlqPSInfo topic);
    
    private native static int tlqGetSubMsgEx(TlqId objTlqId, TlqMsgInfo pstMsgInfo, TlqPSInfo pstTopicInfo);
    /**
     * Same polling rules as tlqGetEvent, around tlqGetSubMsgEx, with pstTopic passed on each
     * attempt.
     */
    public static int	tlqGetSubMsg ( TlqId objTlqId, TlqMsgInfo pstMsgInfo, TlqPSInfo pstTopic, int iTimeout )
	{
		int rtCode = -1;
		int tmp_iTimeout = 0;
		boolean bFlag = false ;// 默认不是永远等待
		if( iTimeout < 0 )
		{
			bFlag = true ;
		}
		else
		{
			if(iTimeout<214748364){
			tmp_iTimeout = iTimeout *10;}
			else{
			tmp_iTimeout = iTimeout ; //如果超过循环次数的最大值，则按照循环次数的最大值计数
			}
		}

		rtCode = tlqGetSubMsgEx( objTlqId, pstMsgInfo, pstTopic );
		while( GETMSG_NOMSG == rtCode || GETMSG_NONE == rtCode )
			{
		   		if( ! bFlag && --tmp_iTimeout <= 0 )
		   		{
		   			objTlqId.tlqerrno = TlqId.TLQERR_NOMSG;
		   			break;
		   		}
		   		else
		   		{
		   			try { Thread.sleep( 100 ); } catch( InterruptedException e ) { Thread.currentThread().interrupt(); objTlqId.tlqerrno = TlqId.TLQERR_NOMSG; break; }
		   		}

		   		rtCode = tlqGetSubMsgEx( objTlqId, pstMsgInfo, pstTopic );
			}
	    
		return ( rtCode );

	}
}
