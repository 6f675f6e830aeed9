/*
 * Static client API calls, each working on a TlqId that holds one session's connection, its opened
 * QCU and the last error. A login builds a TlqConnContext from an explicit or stored broker
 * address, or from a local broker id, opens a TlqConnection and then the QCU named by LOCAL_QCU.
 * Puts, gets and transaction calls all go through that QCU, and logout closes it before the
 * connection. Calls return 0 or -1 and leave details in the TlqId for tlqGetErr, while
 * configuration and logger are shared statics created lazily.
 */
package pelbevia.jthinapi;

import com.pelbevia.tlq.base.TlqConnContext;
import com.pelbevia.tlq.base.TlqConnection;
import com.pelbevia.tlq.base.TlqException;
import com.pelbevia.tlq.base.TlqMessage;
import com.pelbevia.tlq.base.TlqMsgOpt;

import java.io.File;
import java.util.Hashtable;

/**
 * TlqInterface类定义了客户API接口
 */

public class TlqInterface {
	
/**
 * Event flags are distinct single bits, so several can be combined in one int with | and tested
 * one at a time with &.
 */
public final static int EVENT_M_STMOUT                    =  0x0001; // 首包状态超时
public final static int EVENT_M_RTMOUT                    =  0x0002; // 非首包状态超时 
public final static int EVENT_M_BSNDFAIL        				 =  0x0004; // 二进制发送失败
public final static int EVENT_M_SNDFAIL             			 =  0x0008; // 表明报文发送失败
public final static int EVENT_M_KRCVFAIL             			 =  0x0010; // 表示PING应答失败


public final static int EVENT_M_RECEIVE         =  0x0040; // 表示有新的报文发至QCU
public final static int EVENT_M_RCVOVER         =  0x0080; // 表示一次报文接收结束
public final static int EVENT_M_APRCV           =  0x0100; // 表示主动接收成功

public final static int EVENT_M_DELETE          =  0x0200; // 执行了DELETE操作
public final static int EVENT_M_KBEGINSND       =  0x0400; // 表示开始一个报文的发送、开始一个检索和开始一个异步结果接收过程
public final static int EVENT_M_SNDOVER         =  0x0800; // 表示一次报文发送结束、一次检索结束、一次异步结果接收结束

public final static int EVENT_N_CONNECT         =  0x1000; // 表示与QSERVER连接成功
public final static int EVENT_N_OFFLINE         =  0x2000; // 表示与QSERVER连接失败
public final static int EVENT_M_WAITACKTMOUT    =  0x4000; // 表示等待应用的OK或ACK超时
public final static int EVENT_M_WAITDEALTMOUT   =  0x8000; // 表示等待应用处理超时
public final static int EVENT_M_CHKRCVEND       =  0x10000; // 表示检测是否接收结束
public final static int EVENT_P_APDEAD       =  0x100000; // 表示应用进程退出(kill 掉了)

/**
 * Shared by all sessions and created by initWithConfigFile, which getConfigInfo and getLogger call
 * while these are not ready.
 */
private static ConfigInfo config = null; //配置文件信息
private static Hashtable clients = new Hashtable(); // 对象存储器
private static Log log = null; // 日志器

/**
 * Client-side codes stored with setErrNo; tlqLogin uses TLERR_CONFIG for a bad broker address or
 * for a log or files path that is a plain file.
 */
public final static int TLERR_CONNECTION = 3000;
public final static int TLERR_CONFIG = 3001;
public final static int TLERR_MSGVAL = 3002;
public final static int TLERR_INVOKESTATE = 3003;

public final static int TLERR_NOTMATCH = 23;
public final static int TLERR_FILE_WRITE = 106;
public final static int TLERR_FILE_READ = 105;
public final static int TLERR_FILE_DELETE = 102;
public final static int TLERR_PARA_INVALID = 3;

//以下定义配置文件中的项数据

public final static String ROOTDIR  =  "TCLIHOMEDIR";
public final static String FILEDIR  =  "TCLIFILESDIR";
public final static String LOGDIR   =  "TCLILOGDIR";

public final static String CONFIGFILENAME     =  "TongJCli.Conf";
public final static String CONFIGDIR          =  "TCLICONFDIR";

public final static String LOGSIZE     =  "LogSize";
public final static String HOSTNAME    =  "CliBrokerAddr";
public final static String HOSTPORT    =  "CliBrokerPort";
public final static String BLOCKSIZE   =  "BlockSize";
public final static String BEATTIME    =  "BeatTime";
public final static String DEADTIME    =  "DeadTime";
public final static String CONNTIME    =  "ConnTime";

/**
 * QCU that both tlqLogin overloads open right after connecting.
 */
private static final String LOCAL_QCU="sendqcu";//本地管理队列
/**
 * Broker id used when no broker address or port has been set on the TlqId.
 */
private static final int CLI_BROKERID = 100;


/**
 * 加载配置文件信息并启动日志器
 */
	private static synchronized void initWithConfigFile(){
    //装载配置文件
	try{
		
		// config is created once but init() runs on every call, so a later call retries the read;
		// a ConfigException is printed and not rethrown, so callers must check readed.
		if( null == config ) config = new ConfigInfo();
		config.init();
		}catch( ConfigException e ){
			System.out.println(e.toString());
		}

	  // 系统使用的日志器的实例获取并启动
	  try{
		if( null == log ) log = new Log();
		// The logger is always created but only started when the configuration was read.
		if( config.readed ) log.start();
		}catch( LogException e ){
			System.out.println(e.toString());
		}
	}

/**配置文件信息
 * 
 * @return 配置文件信息
 */
public static ConfigInfo getConfigInfo(){
	// Retries initialization on every call until readed is set, so an unreadable configuration is
	// read again each time.
	if( null == config || !config.readed ) initWithConfigFile();
	return config; 
}
/**日志器实例返回
 * 
 * @return 日志器
 */
public static Log getLogger(){
	if( null == log ) initWithConfigFile();
	return log;
}


/**获取错误信息	
 * 
 * @param tlqid：所选取的消息队列，tlqid中保存了API运行时的错误代码等数据，
 * @return msg：根据错误代码，填充错误描述。
 */
public static String tlqGetErr( TlqId tlqid ){
		String msg = null;
         // A stored exception takes precedence over an error number, and nothing in this class
         // clears it, so after one failure this branch keeps being taken; null tlqid or neither
         // set gives null.
         if( tlqid != null && tlqid.exception != null ) {
        	 msg =  tlqid.exception.getErrorCause();
         }
         else if( tlqid != null && tlqid.getErrNo() != 0 )
        	 msg = getLogger().getError( tlqid.getErrNo() );
      
		return msg;
	}

public static int tlqSetAgent(TlqId tlqid,String ip,int port){
	int ret=0;
	// Returns -1 only for a null tlqid; the stored address and port make tlqLogin(TlqId,int)
	// connect to that broker instead of the local one.
	if(tlqid==null){
		return -1;
		}
	tlqid.setCliBrokerAddr(ip);
	tlqid.setCliBrokerPor(port);
		
	return ret;
	}

/**登陆
 * 
 * @param tlqid：所选取的消息队列，tlqid中保存了API运行时的数据信息;
 * @param brokerId：Broker标示（未使用）
 * @param brokerAddr:broke地址
 * @param brokerPort:broke端口
 * @param isNonEnv:未使用
 * @param localDir:标示日志等文件保存目录
 * @return int：返回操作结果，0:成功，-1:失败	
 */
public static int tlqLogin( TlqId tlqid,int brokerId
		                   ,String brokerAddr,int brokerPort,boolean isNonEnv,String localDir){
	int ret = 0;
	TlqConnContext connCtx=null;
	TlqConnection connection;
	String qcuName;
	String filesDir ; //保存从BROKER下载下来的文件
	String logDir ; //保存存放日志文件的目录
	
	
	// brokerId and isNonEnv are never read, and port 0 passes; the error is kept as TLERR_CONFIG
	// rather than as an exception.
	if(  brokerAddr == null || brokerPort < 0){
		tlqid.setErrNo( TLERR_CONFIG );
		System.out.println("invalid BrokerAddr or BrokerPort.");
		return -1;
		}
	
    //创建目录localDir，
	localDir=(localDir ==null)?"":localDir + "/";
    //如果localDir为空,文件则放在当前目录下	
	logDir=localDir+"log";
	
	// With localDir "/opt/cli" the paths are "/opt/cli/log" and "/opt/cli/files"; with null they
	// are "log" and "files" in the current directory.
	filesDir=localDir+"files";

	//日志目录处理代码
	File lfile = new File(logDir);
	// A missing directory is created without checking the mkdirs result; a plain file of that name
	// fails the login before any connection is made.
	if( ! lfile.exists() ){
		   lfile.mkdirs();
		}
	else if( lfile.isFile()){
    	   tlqid.setErrNo( TLERR_CONFIG );
            System.out.println(lfile.getName()+" must be a directory.");
            return -1;
		}

	//文件目录处理
	lfile = new File(filesDir);
	if( ! lfile.exists() ){
		   lfile.mkdirs();
		}
	else if( lfile.isFile()){
    	   tlqid.setErrNo( TLERR_CONFIG );
            System.out.println(lfile.getName()+" must be a directory.");
            return -1;
		}

	tlqid.setCliBrokerAddr(brokerAddr);
	tlqid.setCliBrokerPor(brokerPort);
	tlqid.setFilesDir(filesDir);
	tlqid.setUsedInNonEnv(true);

	//构造连接上下文
	connCtx =  new TlqConnContext();
	tlqid.tlqConnContext = connCtx;
	// BrokerId -1 with explicit host and port; with '/' as separator the log file is e.g.
	// "/opt/cli/log/cli.log".
	connCtx.BrokerId = -1;
	connCtx.HostName = brokerAddr;
	connCtx.ListenPort = brokerPort;
	connCtx.LogFileName = logDir + File.separator + "cli.log";
	connCtx.FilesDir = filesDir;

    //进行实际的登录操作
	try {
		connection =new TlqConnection(connCtx);
		// The connection is stored before openQCU, so if opening the QCU throws, tlqConn7 is
		// already set and tlqLogout can still close it.
		tlqid.tlqConn7 = connection;
		qcuName=LOCAL_QCU;
		tlqid.tlqOpenQcu7=connection.openQCU(qcuName);
		}catch( TlqException e ){
		    //更新消息队列的错误代码
			tlqid.exception = e;
			ret = -1;
			return ret;
		}

	return ret;	  
}

/**
 * 登录到代理；未设置代理地址时登录到本地代理
 * @param tlqid
 * @param workingMode：工作模式（未使用）
 * @return int：返回操作结果，0:成功，-1:失败
 */
public static int tlqLogin( TlqId tlqid,int workingMode ){

	int ret = 0;
	String qcuName;
	TlqConnContext connCtx=null;
	String brokerAddr;
	int brokerPort;

	// No address or a negative port selects the local broker through CLI_BROKERID with no host or
	// port; otherwise BrokerId is -1 with the stored address. workingMode is not read.
	if( tlqid.getCliBrokerAddr() == null || tlqid.getCliBrokerPort() < 0 ){
		//未设置代理地址时使用本地代理
		connCtx =  new TlqConnContext();
		connCtx.BrokerId=CLI_BROKERID;
		}
	else{
		
		  brokerAddr=tlqid.getCliBrokerAddr();
		  brokerPort=tlqid.getCliBrokerPort();

	      connCtx =  new TlqConnContext();
		  connCtx.BrokerId = -1;
		  connCtx.HostName = brokerAddr;
		  connCtx.ListenPort = brokerPort;
	      }
	tlqid.tlqConnContext = connCtx;
	
    //进行实际的登录操作
		TlqConnection c;
		try{
			  c=new  TlqConnection(connCtx);
			  tlqid.tlqConn7=c;
			  qcuName=LOCAL_QCU;
		  tlqid.tlqOpenQcu7=c.openQCU(qcuName);
		}catch( TlqException e ){
		    //更新消息队列的错误代码
			tlqid.exception = e;
			ret = -1;
			return ret;
		}

	return ret;
	}
	
/** 注销	
 * 
 * @param id：所选取的消息队列，id中保存了API运行时的数据信息
 * @return int：返回操作结果，0:成功，-1:失败	
 */
public static int tlqLogout(TlqId id){
	int res = 0;
	
	// Closes the QCU before the connection and tries both even if the first fails; a missing
	// handle or failed close gives -1, and if both closes fail exception holds the connection's
	// error. Handles are not reset to null.
	if( id != null ){
		if( id.tlqOpenQcu7 != null ){
			try{
				id.tlqOpenQcu7.close(); 
			}catch(TlqException e){
				res = -1;
				id.exception = e;
			}
		}else{
			res = -1;
		}
		if( id.tlqConn7 != null ){
			try{
				id.tlqConn7.close();
			}catch( TlqException e ){
				res = -1;
				id.exception = e;
			}
		}else{
			res = -1;
		}
	}else{
		res = -1;
	}
	
	return res;
}


/**
 * 开启事务
 * @param id
 * @return int：返回操作结果，0:成功，-1:失败
 */
public static int tlqBegin(TlqId id){
	// The three transaction calls act on the QCU opened at login and return -1 without calling it
	// when the session or QCU is null.
	int ret=0;
	if(id==null||id.tlqOpenQcu7==null)
		ret=-1;
	else{
		try{
		id.tlqOpenQcu7.txBegin();	
		}
		catch(TlqException e){
			ret=-1;
			id.exception=e;
		}
	}
	return ret;
}
/**
 * 提交事务
 * @param id
 * @return int：返回操作结果，0:成功，-1:失败
 */
public static int tlqCommit(TlqId id){
	int ret=0;
	if(id==null||id.tlqOpenQcu7==null)
		ret=-1;
	else{
		try{
		id.tlqOpenQcu7.txCommit();	
		}
		catch(TlqException e){
			ret=-1;
			id.exception=e;
		}
	}
	return ret;
	
}
/**
 * 回滚事务
 * @param id
 * @return int：返回操作结果，0:成功，-1:失败
 */	
public static int tlqRollback(TlqId id){
	int ret=0;
	if(id==null||id.tlqOpenQcu7==null)
		ret=-1;
	else{
		try{
	     id.tlqOpenQcu7.txRollback();	
		}
		catch(TlqException e){
			ret=-1;
			id.exception=e;
		}
	}
	return ret;
}
/**放入消息
 * 
 * @param tlqid：所选取的消息队列，tlqid中保存了API运行时的数据信息，
 * @param msginf：要放入队列的消息信息。其中包含一个完整的消息和一系列消息参数，
 * @param focusType:操作标记（未使用）
 * @return int：返回操作结果，0:成功，-1:失败	
 */
public static int tlqPutMsg(TlqId tlqid,TlqMsgInfo msginf, int focusType){
	// checkValue is not called and focusType is not read; msginf fields are copied as they are,
	// and every message is sent persistent.
	int res = 0;
	//消息对象构造
	TlqMessage msg = new TlqMessage();
	TlqMsgOpt msgOpt = new TlqMsgOpt();
	
	try{
		msg.MsgType = (char)msginf.msgType;
		msg.MsgSize = msginf.msgLen;
		msg.setMsgData(msginf.msgContent);
		if( null != msginf.usrContext )
			msg.setUsrContext( msginf.usrContext ); 
		
		msg.Persistence = 1;//消息的持久性，持久消息
		// Priority 10 is sent as 9, others unchanged: PRIOR_HIGH 6 goes as 6.
		if( msginf.priorNo == 10 )
	    	msg.Priority = 9;//消息优先级
		else
			msg.Priority = (char)msginf.priorNo;

		msg.Expiry =  msginf.expiry;//消息存活的时间

		// The name bytes are decoded with the platform default charset, and every byte of the
		// array becomes part of the name.
		msgOpt.QueName = new String(msginf.queName);
		msgOpt.RemoveFileFlag = (char)(msginf.removeFileFlag?1:0);
		
		tlqid.tlqOpenQcu7.putMessage(msg, msgOpt);
		}catch(TlqException e){
			res = -1;
			tlqid.exception = e;
		}
	
	return res;
}


/**用于获取队列消息。
 * @param tlqid：所选取的消息队列，tlqid中保存了API运行时的数据信息
 * @param msginf：消息回调结构，用以得到所放消息信息和获得消息时的操作
 * @param waitInterval：等待时间，原样传给WaitInterval
 * @return int：返回操作结果，0:成功，-1:失败	
 */
public static int tlqGetMsg(TlqId tlqid,TlqMsgInfo msginf,int waitInterval){
	// Fills msginf in place; fields not set here keep their earlier values.
	int res = 0;
	
	TlqMessage msg = new TlqMessage();
	TlqMsgOpt msgOpt = new TlqMsgOpt();
	
	try{
	msgOpt.QueName = new String(msginf.queName);
	msgOpt.WaitInterval = waitInterval;
    msgOpt.OperateType = 0;//EXTRACT_MODE
    
    tlqid.tlqOpenQcu7.getMessage(msg, msgOpt);
    msginf.usrContext = msg.getUsrContext();
    msginf.msgType = msg.MsgType;
    // A fresh TlqMsgId replaces the old one, so a part whose delimiters are missing stays 0.
    msginf.msgId = new TlqMsgId();
	
    //from string "<time,id,regloc>"
    int pos1 = -1,pos2 = -1,pos3 = -1;
    String sMsgId = new String( msg.MsgId );
    // Example "<12345,7,3>": '<' at 0 and the first ',' at 6 give time 12345, the last ',' at 8
    // gives id 7, and the last '>' at 10 gives rgsLoc 3. A non-numeric part throws
    // NumberFormatException, which is not caught here.
    pos1 = sMsgId.indexOf('<');
    pos2 = sMsgId.indexOf(',');
    String timeStr = null;
    if( pos1 != -1 && pos2 != -1 ){
    	timeStr =  sMsgId.substring( pos1 + 1,pos2);
    	msginf.msgId.time = Integer.parseInt( timeStr);
    }
    
    pos3 = sMsgId.lastIndexOf(',');
    String idStr = null;
    if( pos3 != -1 && pos2 != -1 ){
    	idStr = sMsgId.substring( pos2 + 1,pos3);
    	msginf.msgId.id = Short.parseShort( idStr );
    }
    
    pos1 = sMsgId.lastIndexOf('>');
    String locStr = null;
    if( pos3 != -1 && pos1 != -1 ){
    	locStr = sMsgId.substring( pos3 + 1,pos1);
    	msginf.msgId.rgsLoc = Short.parseShort( locStr );
    }
    msginf.expiry = msg.Expiry;
    // Reverses the tlqPutMsg mapping, so a message put with priorNo 9 or 10 comes back as 10.
    if( msg.Priority == 9 )
    	msginf.priorNo = 10;
    else 
    	msginf.priorNo = msg.Priority;
    
    msginf.msgContent = msg.getMsgData();
    msginf.msgLen = msg.MsgSize;
    }catch(TlqException e){
    	res = -1;
    	tlqid.exception = e;
    }
    return res;
}


/**
 * 启动日志器
 */
private static void startLog(){
	  try{
		synchronized(log){
	    log.start();
		}
	  }catch( LogException e ){
		  System.out.println(e.toString());
	  }
}

/**关闭记录
 * 退出日志器
 */
private static void endLog(){
	// Holds clients while checking emptiness and ending the logger, so both happen under one lock;
	// locks are taken clients first, then log.
	synchronized( clients ){
	   if( clients.isEmpty() ){
	      synchronized(log){
	         log.end();
		  }
	   }
	}
}

/**
 * Sets CONFIGDIR as a system property, then logs in with no broker address set, which selects the
 * local broker.
 */
public static void main( String[] args){
	//配置文件的路径
	System.getProperties().setProperty( CONFIGDIR,"D:\\test\\jthinclient\\config");
	//消息队列
	TlqId id = new TlqId();
	int workingMode = 0;
	int ret = 0;
	//登录
	ret = TlqInterface.tlqLogin( id,workingMode);

}
}
