/*
 * Carries one session's state from call to call. TlqInterface stores its connection, open queue
 * control unit and last exception here, and TlqInterfaceEx's polling methods set tlqerrno. The
 * constructor zero-fills fixed-size byte buffers.
 */
package pelbevia.tlqadapter;

import com.pelbevia.tlq.base.TlqConnection;
import com.pelbevia.tlq.base.TlqException;
import com.pelbevia.tlq.base.TlqQCU;

public class TlqId
{
	private final static int THREAD_T_SIZE=16;
	private final static int POINTER_T_SIZE=16;
	private final static int TOPIC_T_SIZE=16;
	protected TlqConnection tlqConn7=null;
	protected TlqQCU tlqOpenQcu7=null;
	protected TlqException exception=null;
	
	public int tlqerrno;
	/**
	 * Written to tlqerrno when a TlqInterfaceEx polling get times out or is interrupted before a
	 * message arrives.
	 */
	public final static int TLQERR_NOMSG=7;
	
	private int prgPid;
	private int prgType;
	private byte[] threadId=new byte [THREAD_T_SIZE];
	private byte[] jmsproperty;//java object
	private byte[] msgContentBuf;//void* pointer
	private byte[] topic;//char* pointer
	private int rgsLoc;
	
	private int transType;
	private int transFlag;
	
	public TlqId()
	{
		int i;
		// All size constants are 16, so each loop bounded by THREAD_T_SIZE covers its whole array.
		for(i = 0; i<TlqId.THREAD_T_SIZE ; i++)
		{
			threadId[i] = 0;
		}
		msgContentBuf = new byte[TlqId.POINTER_T_SIZE];
		for(i = 0; i<TlqId.THREAD_T_SIZE ; i++)
		{
			msgContentBuf[i] = 0;
		}
		
		topic= new byte[TlqId.TOPIC_T_SIZE];
		for(i = 0; i<TlqId.THREAD_T_SIZE ; i++)
		{
			topic[i] = 0;
		}
		
		jmsproperty= new byte[TlqId.TOPIC_T_SIZE];
		for(i = 0; i<TlqId.THREAD_T_SIZE ; i++)
		{
			jmsproperty[i] = 0;
		}
	   
	}
}
