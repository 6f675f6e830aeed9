/*
 * Client-side session for a queue server that turns each API call into a request package sent over
 * one Transporter connection and then reads the server's replies. Each request is built in the
 * shared baos/output buffer and is sent and answered inside synchronized(con). The heartbeat
 * thread takes the same lock, so its bytes never land inside a request. tlqLogin, tlqRegPub or
 * tlqRegSub must succeed first, because they open the connection and store the session id that
 * later requests write and replies must echo. File messages carry a name plus the file's bytes:
 * sending reads the file from disk, receiving writes it under the files directory, and an open
 * transaction records these files so commit or rollback can delete them.
 */
package pelbevia.jthinapi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Also serves as the heartbeat task started at login. Each public int method returns 0 on success
 * and -1 on failure, and most failures also store an error number on tlqId through setErrNo and
 * write it to the log.
 */
public class DealMessage implements Runnable{
	/**
	 * Carries an outgoing file from getSize to getFileContent or sendLargeFile: the opened stream,
	 * the name as it is sent, the name's length in bytes and the file's length. The stream stays
	 * open between those calls and is closed by whichever send method consumes it.
	 */
	private class FileStruct{
		String fileName = null;
		int fileNameLength = 0;
		int fileLength = 0;
		File file = null;
		FileInputStream in = null;
	}

	/**
	 * These values serve both as session and transaction states and as request codes in the second
	 * byte of some packages; other requests write literal codes instead.
	 */
	private final int LOGIN = 0;
	private final int LOGOUT = 1;
	private final int TBEGIN = 2;
	private final int TEND = 3;
	private final int INIT = 4;

	/**
	 * Chunk size for streamed files, 10 * 1024 * 1024 = 10485760 bytes; sendLargeFile and
	 * readLargeFile each use one buffer of exactly this size.
	 */
	private final int FILEBLOCK = 10 * 1024 * 1024;
	/**
	 * Boundary of 20971520 bytes: an outgoing payload at or under it is built as one array, and an
	 * incoming one below it is read as one array; larger payloads go through FILEBLOCK chunks.
	 */
	private final int LSFILESIGNAL =  20 * 1024 * 1024; 

	/**
	 * Holds the session id, the error number and the files directory; it must be set through
	 * setTlqId before any request, since every method reads or writes it.
	 */
	private TlqId tlqId = null;
	/**
	 * Reused for every request and reset at the start of each one; this only stays consistent
	 * because each request is built and sent while holding the con lock.
	 */
	DataOutputStream output = null;
	/**
	 * Replaced by a reader over each new reply buffer; createFile also replaces them, so they hold
	 * nothing between calls.
	 */
	DataInputStream input = null;
	ByteArrayOutputStream baos = null;
	ByteArrayInputStream bais = null;

	/**
	 * Created by the first login or registration and kept afterwards, so later logins reuse the
	 * same Transporter and only call connect again.
	 */
	Transporter con = null;

	/**
	 * Set to LOGIN by a successful login or registration and to LOGOUT by a successful logout or
	 * deregistration; only tlqLogin reads it.
	 */
	int status = INIT;
	/**
	 * TBEGIN between a successful tlqBegin and a successful commit or rollback, and TEND
	 * afterwards. While it is TBEGIN, received files are recorded for rollback and deletions of
	 * sent files are put off until commit.
	 */
	int transactionStatus = INIT;
	int revMsgCount = 0;
	/**
	 * Raised by tlqPutMsg and tlqPub after each payload is sent, before the server's answer is
	 * known.
	 */
	int putMsgCount = 1;
	
	/**
	 * First byte of each request: clientFlag for queue calls and pubFlag for publish and subscribe
	 * calls. Each reply must echo the same byte or the call fails.
	 */
	byte clientFlag = 'C';
	byte pubFlag = 'P';

	/**
	 * Files written by createFile or readLargeFile during a transaction; rollback deletes them and
	 * commit only forgets them.
	 */
	private Vector filesRevInTransaction = new Vector();
	/**
	 * Sent files whose removal removeFile put off during a transaction; commit deletes them and
	 * rollback only forgets them.
	 */
	private Vector filesSendInTransaction = new Vector();
	
	private Log log = null;
	private String hostName = null;
	private int hostPort;
	
	/**
	 * Only records where to connect, so no socket is opened until a login or registration call. A
	 * null log falls back to TlqInterface's shared logger.
	 */
	public DealMessage(String hostName, int hostPort, Log log){
		this.hostName = hostName;
		this.hostPort = hostPort;
		
		baos = new ByteArrayOutputStream();
		output = new DataOutputStream(baos);
		
		if (log == null)
			this.log = TlqInterface.getLogger();	
		else
			this.log = log;
	}
	
	public DealMessage(String hostName, int hostPort){
		this(hostName, hostPort, null);
	}
	
	public TlqId getTlqId(){
		return tlqId;
	}
	
	/**
	 * Gives the id this object's logger and, when it has no files directory, the one from the
	 * global configuration. Received files are written under that directory and relative outgoing
	 * names are resolved against it.
	 */
	public void setTlqId(TlqId tlqId){
		tlqId.setLogger(log);
		if (tlqId.getFilesDir() == null) tlqId.setFilesDir(TlqInterface.getConfigInfo().getFileDir());
		this.tlqId = tlqId;
	}
	
	/**
	 * Reads the status reply that every request gets first: a length from receiveGroupPackage,
	 * that many bytes, the flag and function bytes (which must equal what was sent), then a result
	 * word. A non-zero result makes it read the next int, store it on tlqId, log it and return -1.
	 * An IOException while reading is reported as TLERR_CONNECTION.
	 */
	private int readGeneralPackage(String funcName, byte flag, int dataFlag) throws ConnectionException
	{
		int rc = 0;
		int msgLength = 0;
		byte[] buf = null;
		
		try
		{
			msgLength = (int)con.receiveGroupPackage();
			buf = new byte[msgLength];
			con.receiveMessage(buf);
			
			bais = new ByteArrayInputStream(buf);
			input = new DataInputStream(bais);
			// For example, a request sent with clientFlag that is answered by a package starting
			// with pubFlag raises ConnectionException here.
			if (input.readByte() != flag)
			{
				throw new ConnectionException("Error data readed from message package");
			}
			if (input.readByte() != dataFlag)
			{
				throw new ConnectionException("Error data readed from message package");
			}
			
			// a zero result word means success, otherwise the error number follows
			if (input.readInt() == 0)
				return rc;
			else
			{
				int errno = input.readInt();
				tlqId.setErrNo(errno);
				rc = -1;
				log.logError(funcName, errno);
				return rc;
			}
		}
		catch (IOException e)
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);
			return rc;
		}
	}
	
	
	/**
	 * Returns 0 at once when already logged in. Otherwise it connects, verifies the link and sends
	 * clientFlag, LOGIN and loginFlag. It then expects two replies, the general status and then a
	 * package holding the session id the server assigned. Any failure closes the connection before
	 * -1 is returned.
	 */
	public int tlqLogin(int loginFlag)
	{
		int rc = 0;
		int size = 0;
		int msgLen = 0;
		byte[] buf = null;
		
		if (status == LOGIN)
			return rc;
		
		try
		{
			if (con == null)
				con = new Transporter(hostName, hostPort);
			con.connect();
			
			synchronized(con)
			{
				// A dead time of zero or below calls verify without a time; a positive value is
				// passed on.
				int deadTime = TlqInterface.getConfigInfo().getDeadTime();
				if (deadTime <= 0)
					con.verify();
				else
				    con.verify(deadTime);
				
				baos.reset();
				output.writeByte(clientFlag);
				output.writeByte(LOGIN);
				output.writeInt(loginFlag);
				
				baos.flush();
				size = baos.size();
				con.sendGroupPackage(size);
				con.sendMessage(baos);
				
				// A refused login leaves no session, so the connection is closed right away.
				rc = readGeneralPackage("tlqLogin", clientFlag, LOGIN);
				if (rc < 0)
				{
					con.closeConnection();
					return rc;
				}
				
				// The second reply must echo clientFlag and LOGIN and then carries the session id
				// as an int.
				msgLen = (int)con.receiveGroupPackage();
				buf = new byte[msgLen];
				con.receiveMessage(buf);
				bais = new ByteArrayInputStream(buf);
				input = new DataInputStream(bais);
				if (input.readByte() != clientFlag)
				{
					throw new ConnectionException("Error data readed from message package");
				}
				
				if (input.readByte() != LOGIN)
				{
					throw new ConnectionException("Error data readed from message package");
				}
				
				int id = input.readInt();
				NetTlqId netTlqId = new NetTlqId();
				netTlqId.setID(id);
				// From here on, every request writes this id, and data replies are checked against
				// it.
				tlqId.setNetTlqId(netTlqId);
				
				(new Thread(this)).start();
				// The heartbeat thread started just above waits for the con lock held here, so its
				// first heartbeat goes out only after this login exchange ends. Setting status
				// makes later tlqLogin calls return 0 without a request.
				status = LOGIN;
				
				rc = 0;
			}
		}
		catch (ConnectionException e)
		{
			con.closeConnection();
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);
			return rc;			
		}
		catch (IOException e)
		{
			con.closeConnection();
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);
			return rc;
		}
		
		return rc;
	}
	
	/**
	 * Sends LOGOUT with the session id and reads the status; status becomes LOGOUT only on a 0
	 * reply. The finally block closes the connection whether or not the exchange worked.
	 */
	public int tlqLogout()
	{
		int rc = 0;
		
		// Checked before any bytes are written, so a closed link fails at once with
		// TLERR_CONNECTION.
		if (con.isClosed())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logError("tlqLogout", TlqInterface.TLERR_CONNECTION);
			return rc;
		}
		
		try 
		{
			synchronized(con)
			{
				baos.reset();
				output.writeByte(clientFlag);
				output.writeByte(LOGOUT);
				output.writeInt(tlqId.getNetTlqId().gerID());
				
				baos.flush();
				int size = baos.size();
				con.sendGroupPackage(size);
				con.sendMessage(baos);
				rc = readGeneralPackage("tlqLogout", clientFlag, LOGOUT);
				if (rc == 0)
					status = LOGOUT;
			}
		} 
		catch (ConnectionException e) 
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);		
		} 
		catch (IOException e) 
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);
		}
		finally
		{
			con.closeConnection();
		}
		
		// When tlqId.isUsedInNonEnv() is true, the log is ended and released after the connection
		// has been closed.
		if (tlqId.isUsedInNonEnv())
		{
			log.end();
			this.log = null;
		}
		
		
		return rc;
	}
	
	/**
	 * Returns 0 without a request when a transaction is already open. Otherwise both file lists
	 * are cleared first, even if the connection check that follows fails. A request whose code is
	 * INIT's value is then sent, and only a 0 reply marks the transaction open.
	 */
	public int tlqBegin()
	{
		int rc = 0;
		
		if (transactionStatus == TBEGIN)
			return rc;
		
		filesRevInTransaction.clear();
		filesSendInTransaction.clear();
		
		if (con.isClosed())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logError("tlqBegin", TlqInterface.TLERR_CONNECTION);
			return rc;
		}
		
		try
		{
			synchronized(con)
			{
				baos.reset();
				output.writeByte(clientFlag);
				output.writeByte(INIT);
				output.writeInt(tlqId.getNetTlqId().gerID());
				
				baos.flush();
				int size = baos.size();
				con.sendGroupPackage(size);
				con.sendMessage(baos);
				rc = readGeneralPackage("tlqBegin", clientFlag, INIT);
				if (rc == 0)
					transactionStatus = TBEGIN;
			}
		}
		catch(ConnectionException e)
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);		
		}
		catch (IOException e) 
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);
		}
		
		return rc;
	}

	/**
	 * Requires an open transaction; without one it returns -1 and sends nothing. It sends request
	 * code 5 with the session id. On success it keeps the received files by clearing their list,
	 * deletes the files whose removal was put off, and closes the transaction. A failed reply
	 * leaves transactionStatus at TBEGIN, so a later commit or rollback still passes the state
	 * check.
	 */
	public int tlqCommit()
	{
		int rc = 0;
		
		if (transactionStatus != TBEGIN)
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_NOTMATCH);
			log.logError("tlqCommit", TlqInterface.TLERR_INVOKESTATE);
			return rc;
		}
		
		if (con.isClosed())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logError("tlqCommit", TlqInterface.TLERR_CONNECTION);
			return rc;
		}		

		try
		{
			synchronized(con)
			{
				baos.reset();
				
				output.writeByte(clientFlag);
				output.writeByte(5);
				output.writeInt(tlqId.getNetTlqId().gerID());
				
				baos.flush();
				int size = baos.size();
				con.sendGroupPackage(size);
				con.sendMessage(baos);
				rc = readGeneralPackage("tlqCommit", clientFlag, 5);
				if (rc == 0)
				{
					filesRevInTransaction.clear();
					File f = null;
					for (int i = 0; i < filesSendInTransaction.size(); i++)
					{
						f = (File)filesSendInTransaction.elementAt(i);
						// Delete results are not checked; a file that is already gone is skipped
						// by the exists test.
						if (f.exists()) f.delete();
					}
					transactionStatus = TEND;
				}
			}
		}
		catch (ConnectionException e) 
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);		
		}
		catch (IOException e) 
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);
		}
		 
		return rc;
	}
	
	/**
	 * The counterpart of tlqCommit with request code 6: on success the put-off deletions of sent
	 * files are dropped, and the files received during the transaction are deleted. The state
	 * rules are the same as for commit.
	 */
	public int tlqRollback()
	{
		int rc = 0;
		
		if (transactionStatus != TBEGIN)
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_NOTMATCH);
			log.logError("tlqRollback", TlqInterface.TLERR_INVOKESTATE);
			return rc;
		}
		
		if (con.isClosed())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logError("tlqRollback", TlqInterface.TLERR_CONNECTION);
			return rc;
		}
		
		try
		{
			synchronized(con)
			{
				baos.reset();
				
				output.writeByte(clientFlag);
				output.writeByte(6);
				output.writeInt(tlqId.getNetTlqId().gerID());
				
				baos.flush();
				int size = baos.size();
				con.sendGroupPackage(size);
				con.sendMessage(baos);
				
				rc = readGeneralPackage("tlqRollback", clientFlag, 6);
				if (rc == 0)
				{
					filesSendInTransaction.clear();
					File f = null;
					for (int i = 0; i < filesRevInTransaction.size(); i++)
					{
						f = (File)filesRevInTransaction.elementAt(i);
						if (f.exists()) f.delete();
					}
					transactionStatus = TEND;
				}
			}
		}
		catch(ConnectionException e)
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);		
		}
		catch (IOException e) 
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);
		}	
		 
		return rc;
	}
	
	/**
	 * Sends one message in two parts under one lock: a header (clientFlag, code 2, session id,
	 * message info) followed by the content, both announced by a single sendGroupPackage size. It
	 * then reads the status reply and a second package that echoes flag, code and id and carries
	 * message info, which is copied back into info.
	 */
	public int tlqPutMsg(TlqMsgInfo info)
	{
		int rc = 0;
		int msgLen = 0;
		FileStruct fileStruct = new FileStruct();
		
		if (con.isClosed())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logError("tlqPutMsg", TlqInterface.TLERR_CONNECTION);	
			return rc;
		}
		
		if (!info.checkValue())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_PARA_INVALID);
			log.logError("tlqPutMsg", TlqInterface.TLERR_PARA_INVALID);
			return rc;
		}
		
		MsgInfoOnNet msgInfoOnNet = info.changeToNet();
		// Read now because readMessageInfo later fills msgInfoOnNet with the server's reply and
		// would replace this value.
		byte removeFileFlag = msgInfoOnNet.removeFileFlag;
		
		try 
		{
			synchronized(con)
			{
				baos.reset();
				
				output.writeByte(clientFlag);
				output.writeByte(2);
				output.writeInt(tlqId.getNetTlqId().gerID());
				
				// getSize must run before writeMessageInfo. For files it opens the file and
				// replaces msgLen with the byte length of the name actually sent; for text it
				// clamps msgLen. The info written then describes exactly what follows.
				msgLen = getSize(msgInfoOnNet, fileStruct);
				ReadAndWrite.writeMessageInfo(output, msgInfoOnNet);
				
				baos.flush();
				int size = 0;
				// For a file with a 12-byte name and 1000 content bytes, the size is baos.size() +
				// 12 + 1000 + Transporter.TSIZESTRLENGTH + 4, which is the header plus the exact
				// length of the array getFileContent builds.
				if (info.msgType == 0)
					size = baos.size() + msgLen + Transporter.TSIZESTRLENGTH;
				else
					size = baos.size() + fileStruct.fileNameLength + msgLen + Transporter.TSIZESTRLENGTH + 4;
				
				con.sendGroupPackage(size);
				con.sendMessage(baos);

				if (info.msgType == 0)
				{
					con.sendMessageWithLength(info.msgContent, msgLen);
				}
				else
				{
					byte[] msgContent = null;
					// The same total chooses the path: up to LSFILESIGNAL the payload is built in
					// memory and sent at once, and above it sendLargeFile streams it. Both paths
					// close the file stream.
					if (fileStruct.fileNameLength + msgLen + Transporter.TSIZESTRLENGTH + 4 <= LSFILESIGNAL)
					{
						msgContent = getFileContent(fileStruct);
						con.sendMessage(msgContent);
					}
					else
					{
						sendLargeFile(fileStruct, con);
					}
				}
				putMsgCount++;
				
				rc = readGeneralPackage("tlqPutMsg", clientFlag, 2);
				if (rc < 0) return rc;
				else
				{
					int msgLength = (int)con.receiveGroupPackage();
					byte[] buf = new byte[msgLength];
					con.receiveMessage(buf);
					
					bais = new ByteArrayInputStream(buf);
					input = new DataInputStream(bais);
					if (input.readByte() != clientFlag)
					{
						throw new ConnectionException("Error data readed from message package");
					}
					
					if (input.readByte() != 2)
					{
						throw new ConnectionException("Error data readed from message package");
					}					
				
					int id = input.readInt();
					// The reply must carry this session's id; any other id is treated as a
					// connection error.
					if (id != tlqId.getNetTlqId().gerID())
					{
						throw new ConnectionException("Error data readed from message package");
					}
					
					ReadAndWrite.readMessageInfo(input, msgInfoOnNet);
					// Runs only after the server accepted the message and only when the caller set
					// removeFileFlag to 1; inside a transaction the deletion waits for commit.
					if (removeFileFlag == 1) removeFile(msgInfoOnNet);
					info.getValueFromNet(msgInfoOnNet);
				}
			}
		}
		catch (ConnectionException e) 
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);
		}
		catch (MessageException e) 
		{
 		    rc = -1;
			
			if (e instanceof ReadFileException)
			{
				tlqId.setErrNo(TlqInterface.TLERR_FILE_READ);
				log.logException(e, TlqInterface.TLERR_FILE_READ);
			}
			else if (e instanceof WriteFileException)
			{	
				tlqId.setErrNo(TlqInterface.TLERR_FILE_WRITE);
				log.logException(e, TlqInterface.TLERR_FILE_WRITE);		
			}
		}
		catch (IOException e) 
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);
		}
		return rc;
	}
	
	/**
	 * Returns how many content bytes follow the header: the clamped text length, or for a file
	 * message the file's length, after filling fileStruct. A file message's msgContent is name
	 * text for parseFilesName: the first name picks the local file and an optional second name is
	 * sent along with it. Any failure, including a missing file, becomes ReadFileException.
	 */
	private int getSize(MsgInfoOnNet msgInfoOnNet, FileStruct fileStruct) throws ReadFileException
	{
		int size = 0;
		
		if (msgInfoOnNet.msgType == 0)	
		{
			// Clamping example: msgLen 100 with 40 content bytes sends 40 and sets msgLen to 40;
			// msgLen 10 sends only the first 10 bytes.
			if (msgInfoOnNet.msgLen >= msgInfoOnNet.msgContent.length)
				msgInfoOnNet.msgLen = msgInfoOnNet.msgContent.length;
				
			size = msgInfoOnNet.msgLen;	
		}			
		else
		{
			// A file message must have a non-zero msgLen, because the name text is cut to that
			// many bytes.
			if (msgInfoOnNet.msgLen == 0) 
			{
				throw new ReadFileException("File message length must not be zero ");
			}
			
			byte[] fileInfo = null;
			if (msgInfoOnNet.msgLen >= msgInfoOnNet.msgContent.length)
			{
				msgInfoOnNet.msgLen = msgInfoOnNet.msgContent.length;
				fileInfo = msgInfoOnNet.msgContent;
			}
			else
			{
				// Only the first msgLen bytes of msgContent are taken as name text.
				fileInfo = new byte[msgInfoOnNet.msgLen];
				for (int i = 0; i < msgInfoOnNet.msgLen; i++)
				{
					fileInfo[i] = msgInfoOnNet.msgContent[i];
				}
			}
			
			String[] fileNames = null;
			try 
			{
				 fileNames = parseFilesName(fileInfo);	
			} 
			catch (Exception e) 
			{	
				throw new ReadFileException("Error ocurr in processing file for sending message because  " 
						+ e.toString());
			}
			
			String filePath = tlqId.getFilesDir();
			String servicePathName = fileNames[0];
			String subFileName = null;
			if (fileNames.length == 2) 
				subFileName = fileNames[1];
			
			String changedFileName = null;
			File f = null;
			FileInputStream in = null;
			try 
			{	
				// For an absolute path, only its last component (plus the optional second name) is
				// sent, quoted by changeFileName when blanks occur, so no local directory is
				// transmitted. For a relative name, the name text is sent unchanged and the file
				// is opened relative to the files directory.
				if (isAbsolute(servicePathName))
				{
					changedFileName = changeFileName(servicePathName, subFileName);
					msgInfoOnNet.msgLen = changedFileName.getBytes().length;
					f = new File(servicePathName);
				}
				else
				{
					changedFileName = new String(fileInfo);
					msgInfoOnNet.msgLen = changedFileName.getBytes().length;
					f = new File(filePath, servicePathName);	
				}
		
				// the stream stays open; it is closed once the content has been sent
				in = new FileInputStream(f);	
				// available() is used as the file's length; every later size and buffer is derived
				// from this value.
				int fileLength = in.available();
				
				fileStruct.file = f;
				fileStruct.in = in;
				fileStruct.fileName = changedFileName;
				fileStruct.fileNameLength = changedFileName.getBytes().length;
				fileStruct.fileLength = fileLength;
				size = fileLength;
			}
			catch (Exception e) 
			{
				throw new ReadFileException("Error ocurr in processing file for sending message because  " 
				 		+ e.toString());
			}
		}
		
		return size;
	}

	/**
	 * Builds the whole payload in memory: a 4-byte big-endian name length, the name bytes, a
	 * TSIZESTRLENGTH-byte size field from Transporter.write64bitSize, then the file bytes. The
	 * receiving side's createFile parses the same layout. The stream is closed in finally whether
	 * or not reading worked.
	 */
	private byte[] getFileContent(FileStruct fileStruct) throws ReadFileException
	{
		FileInputStream in = fileStruct.in;
		byte[] fileNameBytes = fileStruct.fileName.getBytes();
		int fileNameLength = fileStruct.fileNameLength;
		int fileLength = fileStruct.fileLength;	
		
		byte[] messageContent = new byte[fileLength + fileNameLength + Transporter.TSIZESTRLENGTH + 4];
		
		try
		{
				byte[] NameSize = new byte[4]; 
				// Shifts of 24, 16, 8 and 0 give big-endian order, which DataInputStream.readInt
				// reads back; a name length of 300 becomes 0, 0, 1, 44.
				for (int i = 0; i < 4; i++ )
					NameSize[i] = (byte)((fileNameLength >> (32 - (i + 1) * 8)) & 0xff);
			
				for (int i = 0; i < 4; i++)
					messageContent[i] = NameSize[i];
			
				for (int i = 4 ; i < 4 + fileNameLength; i++)
					messageContent[i] = fileNameBytes[i - 4];
			
				byte[] fileLengthInNet = null;
				fileLengthInNet = Transporter.write64bitSize(fileLength);
			
				for (int i = 0; i < Transporter.TSIZESTRLENGTH; i++)
				{
					// The byte at index SIZESTRLENGTH is forced to 0; createFile reads
					// SIZESTRLENGTH bytes as the size and then skips one byte.
					if (i == Transporter.SIZESTRLENGTH)
						messageContent[i + fileNameLength + 4] = 0;
					else
						messageContent[i + fileNameLength + 4] = fileLengthInNet[i];
				}
		
				in.read(messageContent, 4 + fileNameLength + Transporter.TSIZESTRLENGTH, fileLength);
		}
		catch (Exception e) 
		{
			throw new ReadFileException("Error ocurr in processing file for sending message because  " 
					+ e.toString());
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException e)
			{
			
			}
		}
		
		return messageContent;
	}
	
	/**
	 * Streams the same layout that getFileContent builds, through one FILEBLOCK buffer. The first
	 * chunk holds the header and as much file data as fits, middle chunks are full blocks, and the
	 * last chunk carries what remains. tlqPutMsg calls it only when the payload exceeds
	 * LSFILESIGNAL, so num is at least 3 on that path.
	 */
	private void sendLargeFile(FileStruct fileStruct, Transporter con) throws ReadFileException
	{
		FileInputStream in = fileStruct.in;
		byte[] fileNameBytes = fileStruct.fileName.getBytes();
		int fileNameLength = fileStruct.fileNameLength;
		int fileLength = fileStruct.fileLength;
		byte[] messageContent = null;
		
		int length = fileNameLength + fileLength + Transporter.TSIZESTRLENGTH + 4;
		int num = 0;
		
		// Rounds up: a payload of 25 MiB plus a header h below 5 MiB gives 2 full blocks and a
		// remainder, so num is 3.
		num = length / FILEBLOCK;
		if (length % FILEBLOCK == 0)
			num = num ;
		else
			num = num + 1;
		
		int readLength = 0;
		
		int i, j;
		
		try
		{
			messageContent = new byte[FILEBLOCK];
			
			for (j = 0; j < num; j++)
			{
				// One chunk holds everything, so exactly length bytes are sent.
				if (j == 0 && num == 1)
				{
					byte[] NameSize = new byte[4]; 
					for (i = 0; i < 4; i++ )
						NameSize[i] = (byte)((fileNameLength >> (32 - ((i + 1) * 8))) & 0xff);
			
					for (i = 0; i < 4; i++)
						messageContent[i] = NameSize[i];
			
					for (i = 4; i < 4 + fileNameLength; i++)
						messageContent[i] = fileNameBytes[i - 4];
			
					byte[] fileLengthInNet = null;
					fileLengthInNet = Transporter.write64bitSize(fileLength);
			
					for (i = 0; i < Transporter.TSIZESTRLENGTH; i++)
					{
						if (i == Transporter.SIZESTRLENGTH)
							messageContent[i + fileNameLength + 4] = 0;
						else
							messageContent[i + fileNameLength + 4] = fileLengthInNet[i];
					}
		
					in.read(messageContent, 4 + fileNameLength + Transporter.TSIZESTRLENGTH, length - (4 + fileNameLength + Transporter.TSIZESTRLENGTH));
					con.sendMessage(messageContent, length);
				}
				else if (j == 0 && num > 1)
				{
					byte[] NameSize = new byte[4]; 
					for (i = 0; i < 4; i++ )
						NameSize[i] = (byte)((fileNameLength >> (32 - (i + 1) * 8)) & 0xff);
			
					for (i = 0; i < 4; i++)
						messageContent[i] = NameSize[i];
			
					for (i = 4; i < 4 + fileNameLength; i++)
						messageContent[i] = fileNameBytes[i - 4];
			
					byte[] fileLengthInNet = null;
					fileLengthInNet = Transporter.write64bitSize(fileLength);
			
					for (i = 0 ; i < Transporter.TSIZESTRLENGTH; i++)
					{
						if (i == Transporter.SIZESTRLENGTH)
							messageContent[i + fileNameLength + 4] = 0;
						else
							messageContent[i + fileNameLength + 4] = fileLengthInNet[i];
					}

					in.read(messageContent, 4 + fileNameLength + Transporter.TSIZESTRLENGTH, FILEBLOCK - (4 + fileNameLength + Transporter.TSIZESTRLENGTH));
					// readLength counts the file bytes sent so far. In the 25 MiB example the
					// chunks carry 10 MiB - h, then 10 MiB, then 25 MiB - (20 MiB - h) = 5 MiB +
					// h, which sums to 25 MiB.
					readLength = FILEBLOCK - (4 + fileNameLength + Transporter.TSIZESTRLENGTH);
					con.sendMessage(messageContent, FILEBLOCK);
				}
				else if (j == num - 1 && num > 1)
				{
					// The last chunk carries the file bytes not yet sent and can be shorter than
					// FILEBLOCK.
					in.read(messageContent, 0, fileLength - readLength);
					con.sendMessage(messageContent, fileLength - readLength);
				}
				else
				{
					in.read(messageContent, 0, FILEBLOCK);
					readLength = readLength + FILEBLOCK;
					con.sendMessage(messageContent, FILEBLOCK);
				}
			}
		}
		catch (Exception e) 
		{
			throw new ReadFileException("Error ocurr in processing file for sending message because  " 
					+ e.toString());
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException e)
			{
			
			}
		}
	}
	
	
	/**
	 * Builds a whole file payload in one call for fileProcess, using the same name parsing and
	 * path rules as getSize but an 8-byte header: a 4-byte name length and a 4-byte big-endian
	 * file length. For text messages it returns msgContent itself or a copy of its first msgLen
	 * bytes.
	 */
	private byte[] processPutMsg(MsgInfoOnNet msgInfoOnNet) throws ReadFileException
	{
		byte[] messageContent = null;
		if (msgInfoOnNet.msgType == 0)
		{
			if (msgInfoOnNet.msgLen >= msgInfoOnNet.msgContent.length)
			{
				msgInfoOnNet.msgLen = msgInfoOnNet.msgContent.length;
				messageContent = msgInfoOnNet.msgContent;
			}
			else
			{
				messageContent = new byte[msgInfoOnNet.msgLen];
				for (int i = 0; i < msgInfoOnNet.msgLen; i++)
				{
					messageContent[i] = msgInfoOnNet.msgContent[i];
				}
			}
		}
		else
		{
			byte[] fileInfo = null;
			if (msgInfoOnNet.msgLen >= msgInfoOnNet.msgContent.length)
			{
				msgInfoOnNet.msgLen = msgInfoOnNet.msgContent.length;
				fileInfo = msgInfoOnNet.msgContent;
			}
			else
			{
				fileInfo = new byte[msgInfoOnNet.msgLen];
				for (int i = 0; i < msgInfoOnNet.msgLen; i++)
				{
					fileInfo[i] = msgInfoOnNet.msgContent[i];
				}
			}
			
			String[] fileNames = null;
			try 
			{
				 fileNames = parseFilesName(fileInfo);	
			} 
			catch (Exception e) 
			{	
				throw new ReadFileException("Error ocurr in processing file for sending message because  " 
						+ e.toString());
			}
			String filePath = tlqId.getFilesDir();
			String servicePathName = fileNames[0];
			String subFileName = null;
			if (fileNames.length == 2) subFileName = fileNames[1];
				
			File f = null;
			FileInputStream in = null;
			try 
			{	
				String changedFileName = null;
				if (isAbsolute(servicePathName))
				{
					changedFileName = changeFileName(servicePathName, subFileName);
					msgInfoOnNet.msgLen = changedFileName.getBytes().length;
					f = new File(servicePathName);
				}
				else
				{
					changedFileName = new String(fileInfo);
					msgInfoOnNet.msgLen = changedFileName.getBytes().length;
				
					f = new File(filePath, servicePathName);	
				}
		
				in = new FileInputStream(f);	
				int fileLength = in.available();
				byte[] fileNameBytes = changedFileName.getBytes();
				int fileNameLength = fileNameBytes.length;
				
				// The array holds exactly 4 + name + 4 + file bytes; for example, a 10-byte name
				// and a 100-byte file need 118 bytes.
				messageContent = new byte[fileLength + fileNameLength + 8];
				
				byte[] NameSize = new byte[4]; 
				for (int i = 0; i < 4; i++ )
					NameSize[i] = (byte)((fileNameLength >> (32 - ((i + 1) * 8))) & 0xff);
			
				for (int i = 0; i < 4; i++)
					messageContent[i] = NameSize[i];
			
				for (int i = 4 ; i < 4 + fileNameLength; i++)
					messageContent[i] = fileNameBytes[i - 4];
			
				byte[] fileLengthInNet = new byte[4];
				for (int i = 0; i < 4; i++)
					fileLengthInNet[i] = (byte)((fileLength >> (32 - ((i + 1) * 8))) & 0xff);
				
				for (int i = 0; i < 4; i++)
					messageContent[i + fileNameLength + 4] = fileLengthInNet[i];
				
				in.read(messageContent, 8 + fileNameLength, fileLength);
			}
			catch (Exception e) 
			{
				throw new ReadFileException("Error ocurr in processing file for sending message because  " 
						+ e.toString());
			}
			finally
			{
				try
				{
					if (in != null)
						in.close();
				}
				catch (IOException e)
				{
					
				}
			}
		}
		return messageContent;
	}
		
	/**
	 * Drops everything up to the later of the two separator characters ch_f and ch_b and joins the
	 * optional second name with a blank. If either name contains a blank, both names are wrapped
	 * in double quotes so that parseFilesName can split them again. For example, a path ending in
	 * my file.txt with second name out.txt gives "my file.txt" "out.txt", while a.txt with b.txt
	 * gives a.txt b.txt.
	 */
	private String changeFileName(String servicePathName, String subFileName)
	{
		String changedFileName = null;
	
		char ch_f = 92; 
		char ch_b = 47;
		int pos, pos_f, pos_b;
		
		pos_f = servicePathName.lastIndexOf(ch_f);
		pos_b = servicePathName.lastIndexOf(ch_b);
		pos = 0;
		if (pos_f >= pos_b)
			pos = pos_f;
		else 
			pos = pos_b;
		
		String file_path = servicePathName.substring(0, pos);
		String file_name = servicePathName.substring(pos + 1);
		
		char ch_blank = ' ';
		int pos_blank;
		
		// names containing blanks are quoted
		pos_blank = file_name.indexOf(ch_blank);
		if (pos_blank == -1 && subFileName != null) pos_blank = subFileName.indexOf(ch_blank);
		
		if (pos_blank != -1) 
		{
			file_name = "\"" + file_name + "\"";
			if (subFileName != null)
				file_name = file_name + " " + "\"" + subFileName + "\"";
		}
		else
		{
			if (subFileName != null)
				file_name = file_name + " " + subFileName;
		}
		
		changedFileName = file_name;
		
		return changedFileName;
		
	}
	
	/**
	 * Decides by os.name. When it starts with Win, win or WIN, a path is absolute only if its
	 * second character is ':' and its third is '/' or '\\', as in C:\\x. Otherwise only a leading
	 * '/' counts. Surrounding blanks are ignored, and a name shorter than the index tested throws
	 * StringIndexOutOfBoundsException inside the callers' try blocks.
	 */
	private boolean isAbsolute(String servicePathName)
	{
		boolean retValue = true;
		
		servicePathName = servicePathName.trim();
		
		String tName = System.getProperties().getProperty("os.name").trim();
		
		if (tName.startsWith("Win") || tName.startsWith("win") || tName.startsWith("WIN"))
		{
			if (servicePathName.charAt(1) != ':') retValue = false;
			else
			if (servicePathName.charAt(2) != '/' && servicePathName.charAt(2) != '\\') 
				retValue = false;
		}
		else
		{
			if (servicePathName.charAt(0) != '/') retValue = false;
		}
			
		return retValue;	
	}
	
	/**
	 * Splits name text into one or two names. Without quotes it splits on single blanks, so a.txt
	 * b.txt gives two names. With quotes it splits on '"', and String.split drops trailing empty
	 * pieces. Examples: src "d 1" gives pieces ["src ", "d 1"] and names src and d 1; "s 1" gives
	 * ["", "s 1"] and one name; "s 1" d gives ["", "s 1", " d"] and names s 1 and d; "s 1" "d 1"
	 * gives four pieces and both names. Any other shape throws.
	 */
	private String[] parseFilesName(byte[] fileInfo) throws Exception
	{
		String[] fileNames = null;
		
		String temp = new String(fileInfo);
		temp = temp.trim();
		
		int pos = temp.indexOf('\"');
		if (pos == -1) 
			fileNames = temp.split(" ");	
		else
		{	
			fileNames = temp.split("\"");
			
			if (!fileNames[0].equals(""))
			{
				// Text before the first quote is allowed only as one unquoted name followed by one
				// quoted name.
				if (fileNames.length != 2)
					throw new Exception("file name is invalid ");
				else
				{
					fileNames = new String[2];
					fileNames[0] = temp.split("\"")[0].trim();
					fileNames[1] = temp.split("\"")[1];
				}
			}
			else
			{
				if (fileNames.length == 2)
				{
					fileNames = new String[1];
					fileNames[0] = temp.split("\"")[1];
				}
				else if (fileNames.length == 3)
				{				
					fileNames = new String[2];
					fileNames[0] = temp.split("\"")[1];
					fileNames[1] = temp.split("\"")[2].trim();
				}
				else if (fileNames.length == 4)
				{				
					fileNames = new String[2];
					fileNames[0] = temp.split("\"")[1];
					fileNames[1] = temp.split("\"")[3];
				}
				else
					throw new Exception("file name is invalid");
			}
		}
		
		return fileNames;
	}
	
	/**
	 * Parses msgInfoOnNet.msgContent and resolves its first name the same way getSize does:
	 * absolute paths as given, other names under the files directory. Inside a transaction the
	 * file is recorded for deletion at commit; otherwise it is deleted now. Text messages are
	 * ignored, and parse or path errors are only logged.
	 */
	public void removeFile(MsgInfoOnNet msgInfoOnNet)
	{
		if (msgInfoOnNet.msgType == 0)
			return;
		
		String[] fileNames = null;
		try 
		{
			fileNames = parseFilesName(msgInfoOnNet.msgContent);	
		} 
		catch (Exception e) 
		{	
			log.logException(new Exception("Error ocurr in processing file for " +
					"sending message because  " + e.toString()));
			return;
		}
		
		String filePath = tlqId.getFilesDir();
		String servicePathName = fileNames[0];
		
		File f = null;
		try
		{
			if (isAbsolute(servicePathName))
			{
				f = new File(servicePathName);
			}
			else
			{
				f = new File(filePath, servicePathName);	
			}
			
			// inside a transaction the file is deleted on commit
			if (f.exists()) 
			{
				if (transactionStatus == TBEGIN) 
					filesSendInTransaction.add(f);
				else f.delete();			
			}
				
		}
		catch (Exception e)
		{
			log.logException(new Exception("Error ocurr in processing file for " +
					"sending message because  " + e.toString()));
			return;
		}
	}
	
	/**
	 * Sends request code 9 with the session id, the message info and, when eventInfo is given, the
	 * event info, and then reads only the general status reply.
	 */
	public int tlqDelMsg(TlqMsgInfo msgInfo, TlqEventInfo eventInfo)
	{
		int rc = 0;
		
		if (con.isClosed())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logError("tlqDelMsg", TlqInterface.TLERR_CONNECTION);	
			return rc;
		}
		
		if (!msgInfo.checkValue())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_PARA_INVALID);
			log.logError("tlqDelMsg", TlqInterface.TLERR_PARA_INVALID);
			return rc;
		}
		
		// msgLen is set before changeToNet, so the serialised info carries 0 or
		// ReadAndWrite.sizeofEventInfo, matching whether event info is appended.
		if (eventInfo == null)
			msgInfo.msgLen = 0;
		else
			msgInfo.msgLen = ReadAndWrite.sizeofEventInfo;
		
		MsgInfoOnNet msgInfoOnNet = msgInfo.changeToNet();
		
		try
		{
			synchronized(con)
			{
				baos.reset();
				output.writeByte(clientFlag);
				output.writeByte(9);
				output.writeInt(tlqId.getNetTlqId().gerID());
				ReadAndWrite.writeMessageInfo(output, msgInfoOnNet);
				if (eventInfo != null)
					ReadAndWrite.writeEventInfo(output, eventInfo);
				
				baos.flush();
				int size = baos.size();
				con.sendGroupPackage(size);
				con.sendMessage(baos);
				
				rc = readGeneralPackage("tlqDelMsg", clientFlag, 9);
			}
		}
		catch(ConnectionException e)
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);	
		}
		catch(IOException e)
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);	
		}
		
		return rc;
	}

	/**
	 * Sends request code 3 with the session id, the block value and the message info. After the
	 * status reply it reads a package with the echoed flag, code and id plus message info,
	 * validates it, and then reads the content. Text arrives through receiveMessageWithLength;
	 * file payloads are written to disk and msgContent becomes the received name.
	 */
	public int tlqGetMsg (TlqMsgInfo msgInfo, int block)
	{
		int rc = 0;
		int msgLen = 0;
		int packageLength = 0;
		
		if (!msgInfo.checkValue())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_PARA_INVALID);
			log.logError("tlqGetMsg", TlqInterface.TLERR_PARA_INVALID);
			return rc;
		}
		
		if (con.isClosed())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logError("tlqGetMsg", TlqInterface.TLERR_CONNECTION);	
			return rc;
		}
		
		// funcFlag is set before changeToNet so that the serialised request carries it.
		msgInfo.funcFlag = 1;
		MsgInfoOnNet msgInfoOnNet = msgInfo.changeToNet();
		
		try
		{
			synchronized(con)
			{
				baos.reset();
				output.writeByte(clientFlag);
				output.writeByte(3);
				output.writeInt(tlqId.getNetTlqId().gerID());
				output.writeInt(block);
				ReadAndWrite.writeMessageInfo(output, msgInfoOnNet);
				baos.flush();
				int size = baos.size();
				con.sendGroupPackage(size);
				con.sendMessage(baos);

				rc = readGeneralPackage("tlqGetMsg", clientFlag, 3);
				if (rc < 0) return rc;
				else
				{
					packageLength = (int)con.receiveGroupPackage();
					byte[] buf = con.receivePackage();
					
					bais = new ByteArrayInputStream(buf);
					input = new DataInputStream(bais);
					
					if (input.readByte() != clientFlag)
					{
						// A malformed or foreign reply closes the connection before the throw, so
						// later calls fail at their isClosed check instead of reading the rest of
						// this reply.
						con.closeConnection();
						throw new ConnectionException("Error data readed from message package");
					}
					if (input.readByte() != 3)
					{
						con.closeConnection();
						throw new ConnectionException("Error data readed from message package");
					}
					
					if (input.readInt() != tlqId.getNetTlqId().gerID()) 
					{
						con.closeConnection();
						throw new ConnectionException("Error data readed from message package");
					}
					
					ReadAndWrite.readMessageInfo(input, msgInfoOnNet);
					msgInfo.getValueFromNet(msgInfoOnNet);
					// The server's message info is validated as well; an invalid one closes the
					// connection and returns TLERR_PARA_INVALID before any content is read.
					if (!msgInfo.checkValue())
					{
						con.closeConnection();
						rc = -1;
						tlqId.setErrNo(TlqInterface.TLERR_PARA_INVALID);
						log.logError("tlqGetMsg", TlqInterface.TLERR_PARA_INVALID);
						return rc;
					}
					else
					{
						if (msgInfo.msgType == 0)
							msgInfo.msgContent = con.receiveMessageWithLength();
						else
						{
							// The bytes of the group package that receivePackage did not consume
							// form the file payload; for example, a package of 1000 bytes with a
							// 200-byte info part leaves 800.
							msgLen = packageLength - buf.length;	
							byte[] fileInfo = null;
							
							// Payloads below 20971520 bytes are read into one array for
							// createFile; larger ones are written chunk by chunk by readLargeFile.
							if (msgLen < LSFILESIGNAL)
							{
								fileInfo = new byte[msgLen];
								con.receiveMessage(fileInfo);
								msgInfo.msgContent = createFile(fileInfo);
							}
							else
							{
								readLargeFile(msgInfo, con, msgLen);
							}
						}
					}
				}	
			}
		}
		catch (ConnectionException e)
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);	
		}
		catch (MessageException e) 
		{
			rc = -1;
			
			if (e instanceof ReadFileException)
			{
				tlqId.setErrNo(TlqInterface.TLERR_FILE_READ);
				log.logException(e, TlqInterface.TLERR_FILE_READ);
			}
			else if (e instanceof WriteFileException)
			{	
				tlqId.setErrNo(TlqInterface.TLERR_FILE_WRITE);
				log.logException(e, TlqInterface.TLERR_FILE_WRITE);		
			}
		}
		catch (IOException e)
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);	
		}
		
		return rc;
	}
	
	/**
	 * Receiving counterpart of sendLargeFile; fileLength is the whole payload including its
	 * header. Callers pass at least LSFILESIGNAL, so num is at least 2 there. The first full block
	 * yields the name, the target file (through createSubDir) and the file size fLength, and is
	 * followed by full middle blocks and a last block of fLength - readLength bytes. On any error
	 * the partial file is closed and deleted, and WriteFileException is thrown.
	 */
	private void readLargeFile(TlqMsgInfo msgInfo, Transporter con, int fileLength) throws WriteFileException
	{
		File f = null;
		FileOutputStream out = null;
		byte[] messageContent = null;
		String changedFileName = null;
		byte[] fileNameBytes = null;
		int fileNameLength = 0;
		int fLength = 0;
		int i, j;
		int num = 0;
		int readLength = 0;
		
		int length1 = fileLength;
		num = length1 / FILEBLOCK;
		if (length1 % FILEBLOCK == 0)
			num = num;
		else
			num = num + 1;
		
		messageContent = new byte[FILEBLOCK];
		
		try
		{		
			for (j = 0; j < num; j++)		
			{
				if (j == 0 && num > 1)
				{
					con.receiveMessage(messageContent);
					
					ByteArrayInputStream baisF = new ByteArrayInputStream(messageContent);
					DataInputStream inputF = new DataInputStream(baisF);	
				
					fileNameLength = inputF.readInt();
					fileNameBytes = new byte[fileNameLength];
			
					for (i = 0; i < fileNameLength; i++)
						fileNameBytes[i] = inputF.readByte();
			
					changedFileName = new String(fileNameBytes);
					// The received name bytes become the caller's msgContent.
					msgInfo.msgContent = fileNameBytes;
					
					f = createSubDir(changedFileName);
					out = new FileOutputStream(f);
				
					// Recorded only inside a transaction, so that a rollback deletes this file.
					if (transactionStatus == TBEGIN)
						filesRevInTransaction.add(f);
					
					byte[] fileLengthInNet = new byte[Transporter.SIZESTRLENGTH];
					inputF.read(fileLengthInNet);
					inputF.readByte();				
					fLength = (int)Transporter.read64bitSize(fileLengthInNet);
				
					out.write(messageContent, 4 + fileNameLength + Transporter.TSIZESTRLENGTH, FILEBLOCK - (4 + fileNameLength + Transporter.TSIZESTRLENGTH));
					// readLength counts the file bytes written so far; the last block needs it to
					// compute its size.
					readLength = FILEBLOCK - (4 + fileNameLength + Transporter.TSIZESTRLENGTH);
				}
				else if (j == num - 1 && num == 1)
				{
					con.receiveMessage(messageContent, fileLength);
					
					ByteArrayInputStream baisF = new ByteArrayInputStream(messageContent);
					DataInputStream inputF = new DataInputStream(baisF);	
				
					fileNameLength = inputF.readInt();
					fileNameBytes = new byte[fileNameLength];
			
					for (i = 0; i < fileNameLength; i++)
						fileNameBytes[i] = inputF.readByte();
			
					changedFileName = new String(fileNameBytes);
				
					msgInfo.msgContent = fileNameBytes;
					f = createSubDir(changedFileName);
					out = new FileOutputStream(f);
		
					if (transactionStatus == TBEGIN)
						filesRevInTransaction.add(f);
					
					byte[] fileLengthInNet = new byte[Transporter.SIZESTRLENGTH];
					inputF.read(fileLengthInNet);
					inputF.readByte();				
					fLength = (int)Transporter.read64bitSize(fileLengthInNet);
				
					out.write(messageContent, 4 + fileNameLength + Transporter.TSIZESTRLENGTH, fileLength - (4 + fileNameLength + Transporter.TSIZESTRLENGTH));
				
					out.flush();
					out.close();
				}
				else if (j == num - 1 && num > 1)
				{
					// With fLength of 25 MiB and header h, the blocks write 10 MiB - h, then 10
					// MiB, then 5 MiB + h.
					con.receiveMessage(messageContent, fLength - readLength);
					out.write(messageContent, 0, fLength - readLength);
				
					out.flush();
					out.close();
				}
				else
				{
					con.receiveMessage(messageContent);
					out.write(messageContent, 0, FILEBLOCK);
					readLength = readLength + FILEBLOCK;
				}
			}

		}
		catch (Exception e)
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (IOException e1)
			{
				
			}
			
			if (f != null && f.exists()) f.delete();
			throw new WriteFileException("Error occur in creating file for file message becuase "+ e.toString());
		}
	}
	
	/**
	 * Parses the layout that getFileContent builds: name length, name, size field, data. It
	 * creates the target through createSubDir, records it when a transaction is open, writes the
	 * data and returns the name bytes. On failure the partial file is closed and deleted and
	 * WriteFileException is thrown. It replaces the shared bais and input fields.
	 */
	public byte[] createFile (byte[] buf) throws WriteFileException
	{
		bais = new ByteArrayInputStream(buf);
		input = new DataInputStream(bais);
		
		File f = null;
		FileOutputStream out = null;
		try
		{			
			int fileNameLength = input.readInt();
			byte[] fileNameBytes = new byte[fileNameLength];
			
			for (int i = 0; i < fileNameLength; i++)
				fileNameBytes[i] = input.readByte();
			
			String changedFileName = new String(fileNameBytes);
			
			f = createSubDir(changedFileName);
			out = new FileOutputStream(f);
		
			if (transactionStatus == TBEGIN)
				filesRevInTransaction.add(f);
			
			byte[] fileLengthInNet = new byte[Transporter.SIZESTRLENGTH];
			input.read(fileLengthInNet);
			input.readByte();				
			long fileLength = Transporter.read64bitSize(fileLengthInNet);
			
			// File data starts after the header: with a 10-byte name it starts at offset 14 +
			// Transporter.TSIZESTRLENGTH.
			out.write(buf, 4 + fileNameLength + Transporter.TSIZESTRLENGTH, (int)fileLength);
		
			out.flush();
			out.close();
			
			return fileNameBytes;
		}
		catch (Exception e)
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (IOException e1)
			{
				
			}
			
			if (f != null && f.exists()) f.delete();
			throw new WriteFileException("Error occur in creating file for file message becuase "
					+ e.toString());
		}
	}
	
	/**
	 * Maps a received name to a File under the files directory. If the name contains either
	 * separator character, the part before the last one becomes subdirectories, which mkdirs
	 * creates only after the canonical target is confirmed to lie inside the files directory;
	 * otherwise it throws. A name without separators is placed in the files directory itself. An
	 * existing file raises an exception, so nothing is overwritten.
	 */
	public File createSubDir(String changedFileName) throws Exception
	{
		File f = null;
		String filePath = tlqId.getFilesDir();
		
		char ch_f = 92; 
		char ch_b = 47;
		
		if (changedFileName.indexOf(ch_f) != -1 || changedFileName.indexOf(ch_b) != -1)
		{
			int pos, pos_f, pos_b;
			pos_f = changedFileName.lastIndexOf(ch_f);
			pos_b = changedFileName.lastIndexOf(ch_b);
			pos = 0;
			if (pos_f >= pos_b)
				pos = pos_f;
			else 
				pos = pos_b;
		
			String file_path = changedFileName.substring(0, pos);
			String file_name = changedFileName.substring(pos + 1);
			f = null;
			File fp = new File(filePath, file_path);
			// Adding File.separator keeps a sibling directory whose name merely starts with the
			// files directory's name from passing the check.
			if (!new File(fp, file_name).getCanonicalPath().startsWith(new File(filePath, "").getCanonicalPath() + File.separator))
				throw new Exception("File is out of the files directory");
			fp.mkdirs();
			f = new File(fp, file_name);
		}		
		else
		{
			f = new File(filePath, changedFileName);	
		}
	
		if (f.exists())
		{
			throw new Exception("File already exits");
		}
		else
			return f;
	}

	/**
	 * Sends request code 8 with the session id, the event bytes prefixed by their int length, the
	 * block value, the message info and the event info. The reply carries message info and then
	 * event info, and both are validated. Text content arrives through
	 * receiveMessageWithIntLength; for a file message only the name is kept and no file is
	 * written.
	 */
	public int tlqGetEvent(byte[] event, TlqMsgInfo msgInfo, TlqEventInfo eventInfo, int block)
	{
		int rc = 0;
		String caller = "tlqGetEvent";
		int packageLength = 0;
		
		if (!msgInfo.checkValue())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_PARA_INVALID);
			log.logError(caller, TlqInterface.TLERR_PARA_INVALID);
			return rc;
		}
		if (!eventInfo.checkValue())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_PARA_INVALID);
			log.logError(caller, TlqInterface.TLERR_PARA_INVALID);
			return rc;
		}
		
		if (con.isClosed())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logError(caller, TlqInterface.TLERR_CONNECTION);	
			return rc;
		}
		
		msgInfo.funcFlag = 1;
		MsgInfoOnNet msgInfoOnNet = msgInfo.changeToNet();
		
		try
		{
			synchronized(con)
			{
				baos.reset();
				
				output.writeByte(clientFlag);
				output.writeByte(8);
				output.writeInt(tlqId.getNetTlqId().gerID());
				output.writeInt(event.length);
				output.write(event);
				output.writeInt(block);
				
				ReadAndWrite.writeMessageInfo(output, msgInfoOnNet);
				ReadAndWrite.writeEventInfo(output, eventInfo);
				
				baos.flush();
				int size = baos.size();		
				con.sendGroupPackage(size);
				con.sendMessage(baos);
				
				rc = readGeneralPackage(caller, clientFlag, 8);
				if (rc < 0) return rc;
				else
				{
					packageLength = (int)con.receiveGroupPackage();
					byte[] buf = con.receivePackage();
					
					bais = new ByteArrayInputStream(buf);
					input = new DataInputStream(bais);
					
					if (input.readByte() != clientFlag)
					{
						con.closeConnection();
						throw new ConnectionException("Error data readed from message package");
					}
					if (input.readByte() != 8)
					{
						con.closeConnection();
						throw new ConnectionException("Error data readed from message package");
					}
					
					if (input.readInt() != tlqId.getNetTlqId().gerID()) 
					{
						con.closeConnection();
						throw new ConnectionException("Error data readed from message package");
					}
					
					ReadAndWrite.readMessageInfo(input, msgInfoOnNet);
					msgInfo.getValueFromNet(msgInfoOnNet);
					ReadAndWrite.readEventInfo(input, eventInfo);
					if (!msgInfo.checkValue())
					{
						con.closeConnection();
						rc = -1;
						tlqId.setErrNo(TlqInterface.TLERR_PARA_INVALID);
						log.logError(caller, TlqInterface.TLERR_PARA_INVALID);
						return rc;
					}
					if (!eventInfo.checkValue())
					{
						con.closeConnection();
						rc = -1;
						tlqId.setErrNo(TlqInterface.TLERR_PARA_INVALID);
						log.logError(caller, TlqInterface.TLERR_PARA_INVALID);
						return rc;
					}	
					if (msgInfo.msgType == 0)
					{
						msgInfo.msgContent = con.receiveMessageWithIntLength();
					}
					else
					{
						// The rest of the group package is read whole; with 14 bytes left, fName
						// gets the last 10.
						byte[] buffer = new byte[packageLength - buf.length];
						con.receiveMessage(buffer);
						
						// skip the 4-byte length prefix
						byte[] fName = new byte[buffer.length - 4];
						for (int i = 0; i < buffer.length - 4; i++)
							fName[i] = buffer[i + 4];
						
						msgInfo.msgContent = fName;
					}
				}	
			}
		}
		catch (ConnectionException e)
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);	
		}
		catch (IOException e)
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);	
		}
		
		return rc;
	}
	
	/**
	 * Registers a publisher: the same exchange as tlqLogin but with pubFlag, and without the early
	 * return when already logged in. Here only a dead time of exactly -1 calls verify without a
	 * time; any other value, zero included, is passed on. Success starts a heartbeat thread as
	 * well.
	 */
	public int tlqRegPub(int loginFlag)
	{
		int rc = 0;
		int size = 0;
		int msgLen = 0;
		byte[] buf = null;
		
		try
		{
			if (con == null)
				con = new Transporter(hostName, hostPort);
			con.connect();
			
			synchronized(con)
			{
				int deadTime = TlqInterface.getConfigInfo().getDeadTime();
				if (deadTime == -1)
					con.verify();
				else
				    con.verify(deadTime);
				
				baos.reset();
				output.writeByte(pubFlag);
				output.writeByte(LOGIN);
				output.writeInt(loginFlag);
				
				baos.flush();
				size = baos.size();
				
				con.sendGroupPackage(size);
				con.sendMessage(baos);
				
				rc = readGeneralPackage("tlqRegPub", pubFlag, LOGIN);
				if (rc < 0)
				{
					con.closeConnection();
					return rc;
				}
				
				msgLen = (int)con.receiveGroupPackage();
				buf = new byte[msgLen];
				con.receiveMessage(buf);
				bais = new ByteArrayInputStream(buf);
				input = new DataInputStream(bais);
				if (input.readByte() != pubFlag)
				{
					throw new ConnectionException("Error data readed from message package");
				}
				if (input.readByte() != LOGIN)
				{
					throw new ConnectionException("Error data readed from message package");
				}		
				int id = input.readInt();
				NetTlqId netTlqId = new NetTlqId();
				netTlqId.setID(id);
				tlqId.setNetTlqId(netTlqId);
				
				(new Thread(this)).start();
				status = LOGIN;
				
				rc = 0;
			}
		}
		catch (ConnectionException e)
		{
			con.closeConnection();
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);
			return rc;			
		}
		catch (IOException e)
		{
			con.closeConnection();
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);
			return rc;
		}
		
		return rc;
	}
	
	/**
	 * Sends pubFlag with LOGOUT and the session id; status becomes LOGOUT only on a 0 reply, and
	 * the connection is closed in finally in every case.
	 */
	public int tlqDeregPub()
	{
		int rc = 0;
		
		if (con.isClosed())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logError("tlqDeregPub", TlqInterface.TLERR_CONNECTION);
			return rc;
		}
		
		try 
		{
			synchronized(con)
			{
				baos.reset();
				output.writeByte(pubFlag);
				output.writeByte(LOGOUT);
				output.writeInt(tlqId.getNetTlqId().gerID());
				
				baos.flush();
				int size = baos.size();
				con.sendGroupPackage(size);
				con.sendMessage(baos);
				rc = readGeneralPackage("tlqDeregPub", pubFlag, LOGOUT);
				if (rc == 0)
					status = LOGOUT;
			}
		} 
		catch (ConnectionException e) 
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);		
		} 
		catch (IOException e) 
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);
		}
		finally
		{
			con.closeConnection();
		}
		
		return rc;
	}
	
	/**
	 * The same two-part exchange as tlqPutMsg under pubFlag, with psInfo written after the message
	 * info. Text is sent through sendMessageWithIntLength with 4 extra bytes counted in the size.
	 * The in-memory path is chosen by comparing name length + file length + 8 with LSFILESIGNAL.
	 */
	public int tlqPub(TlqMsgInfo msgInfo, TlqPSInfo psInfo)
	{
		int rc = 0;
		int msgLen = 0;
		FileStruct fileStruct = new FileStruct();
		
		if (con.isClosed())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logError("tlqPub", TlqInterface.TLERR_CONNECTION);	
			return rc;
		}
		
		if (!msgInfo.checkValue())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_PARA_INVALID);
			log.logError("tlqPub", TlqInterface.TLERR_PARA_INVALID);
			return rc;
		}
		
		if (!psInfo.checkValue())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_PARA_INVALID);
			log.logError("tlqPub", TlqInterface.TLERR_PARA_INVALID);
			return rc;
		}
		
		MsgInfoOnNet msgInfoOnNet = msgInfo.changeToNet();
		byte removeFileFlag = msgInfoOnNet.removeFileFlag;
		
		try 
		{
			synchronized(con)
			{
				baos.reset();
				output.writeByte(pubFlag);
				output.writeByte(2);
				output.writeInt(tlqId.getNetTlqId().gerID());
				
				msgLen = getSize(msgInfoOnNet, fileStruct);
				ReadAndWrite.writeMessageInfo(output, msgInfoOnNet);
				ReadAndWrite.writePsInfo(output, psInfo);
				
				baos.flush();
				int size = 0;
				if (msgInfo.msgType == 0)
					size = baos.size() + msgLen + 4;
				else
					size = baos.size() + fileStruct.fileNameLength + msgLen + Transporter.TSIZESTRLENGTH + 4;
					
				con.sendGroupPackage(size);
				con.sendMessage(baos);

				if (msgInfo.msgType == 0)
				{
					con.sendMessageWithIntLength(msgInfo.msgContent, msgLen);
				}
				else
				{
					byte[] msgContent = null;
					if (fileStruct.fileNameLength + msgLen + 8 <= LSFILESIGNAL)
					{
						msgContent = getFileContent(fileStruct);
						con.sendMessage(msgContent);
					}
					else
					{
						sendLargeFile(fileStruct, con);
					}
				}
				putMsgCount++;
				
				rc = readGeneralPackage("tlqPub", pubFlag, 2);
				if (rc < 0) return rc;
				else
				{
					int msgLength = (int)con.receiveGroupPackage();
					byte[] buf = new byte[msgLength];
					con.receiveMessage(buf);
					
					bais = new ByteArrayInputStream(buf);
					input = new DataInputStream(bais);
					if (input.readByte() != pubFlag)
					{
						throw new ConnectionException("Error data readed from message package");
					}
					if (input.readByte() != 2)
					{
						throw new ConnectionException("Error data readed from message package");
					}					
					int id = input.readInt();
					if (id != tlqId.getNetTlqId().gerID())
					{
						throw new ConnectionException("Error data readed from message package");
					}
					
					ReadAndWrite.readMessageInfo(input, msgInfoOnNet);
					// The removal flag was captured before readMessageInfo replaced msgInfoOnNet,
					// as in tlqPutMsg.
					if (removeFileFlag == 1) removeFile(msgInfoOnNet);
					msgInfo.getValueFromNet(msgInfoOnNet);
				}
			}
		}
		catch (ConnectionException e) 
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);
		}
		catch (MessageException e) 
		{
 		    rc = -1;
			
			if (e instanceof ReadFileException)
			{
				tlqId.setErrNo(TlqInterface.TLERR_FILE_READ);
				log.logException(e, TlqInterface.TLERR_FILE_READ);
			}
			else if (e instanceof WriteFileException)
			{	
				tlqId.setErrNo(TlqInterface.TLERR_FILE_WRITE);
				log.logException(e, TlqInterface.TLERR_FILE_WRITE);		
			}
		}
		catch (IOException e) 
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);
		}
		return rc;
	}
	
	/**
	 * Sends pubFlag, code 3, the session id, the message info and psInfo, and reads only the
	 * general status reply.
	 */
	public int tlqDelPub(TlqMsgInfo msgInfo, TlqPSInfo psInfo)
	{
		int rc = 0;
		
		if (con.isClosed())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logError("tlqDelPub", TlqInterface.TLERR_CONNECTION);	
			return rc;
		}
		
		if (!msgInfo.checkValue())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_PARA_INVALID);
			log.logError("tlqDelPub", TlqInterface.TLERR_PARA_INVALID);
			return rc;
		}
		
		if (!psInfo.checkValue())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_PARA_INVALID);
			log.logError("tlqDelPub", TlqInterface.TLERR_PARA_INVALID);
			return rc;
		}
		
		MsgInfoOnNet msgInfoOnNet = msgInfo.changeToNet();
		
		try
		{
				synchronized(con)
				{
					baos.reset();
					output.writeByte(pubFlag);
					output.writeByte(3);
					output.writeInt(tlqId.getNetTlqId().gerID());
					ReadAndWrite.writeMessageInfo(output, msgInfoOnNet);
					ReadAndWrite.writePsInfo(output, psInfo);
				
					baos.flush();
					int size = baos.size();
					con.sendGroupPackage(size);
					con.sendMessage(baos);
				
					rc = readGeneralPackage("tlqDelPub", pubFlag, 3);
				}
		}
		catch(ConnectionException e)
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);	
		}
		catch(IOException e)
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);	
		}
		
		return rc;
	}

	/**
	 * Registers a subscriber: the tlqRegPub exchange with pubFlag, but INIT's value as request
	 * code, which the second reply must echo before the session id is read.
	 */
	public int tlqRegSub(int loginFlag)
	{
		int rc = 0;
		int size = 0;
		int msgLen = 0;
		byte[] buf = null;
		
		try
		{
			if (con == null)
				con = new Transporter(hostName, hostPort);
			con.connect();
			
			synchronized(con)
			{
				int deadTime = TlqInterface.getConfigInfo().getDeadTime();
				if (deadTime == -1)
					con.verify();
				else
				    con.verify(deadTime);
				
				baos.reset();
				output.writeByte(pubFlag);
				output.writeByte(INIT);
				output.writeInt(loginFlag);
				
				baos.flush();
				size = baos.size();
				
				con.sendGroupPackage(size);
				con.sendMessage(baos);
				
				rc = readGeneralPackage("tlqRegSub", pubFlag, INIT);
				if (rc < 0)
				{
					con.closeConnection();
					return rc;
				}
				
				msgLen = (int)con.receiveGroupPackage();
				buf = new byte[msgLen];
				con.receiveMessage(buf);
				bais = new ByteArrayInputStream(buf);
				input = new DataInputStream(bais);
				if (input.readByte() != pubFlag)
				{
					throw new ConnectionException("Error data readed from message package");
				}
				if (input.readByte() != INIT)
				{
					throw new ConnectionException("Error data readed from message package");
				}		
				int id = input.readInt();
				NetTlqId netTlqId = new NetTlqId();
				netTlqId.setID(id);
				tlqId.setNetTlqId(netTlqId);
				
				(new Thread(this)).start();
				status = LOGIN;
				
				rc = 0;
			}
		}
		catch (ConnectionException e)
		{
			con.closeConnection();
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);
			return rc;			
		}
		catch (IOException e)
		{
			con.closeConnection();
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);
			return rc;
		}
		
		return rc;
	}
	
	/**
	 * Sends pubFlag with code 5 and the session id; status becomes LOGOUT only on a 0 reply, and
	 * the connection is closed in finally in every case.
	 */
	public int tlqDeregSub()
	{
		int rc = 0;
		
		if (con.isClosed())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logError("tlqDeregSub", TlqInterface.TLERR_CONNECTION);
			return rc;
		}
		
		try 
		{
			synchronized(con)
			{
				baos.reset();
				output.writeByte(pubFlag);
				output.writeByte(5);
				output.writeInt(tlqId.getNetTlqId().gerID());
				
				baos.flush();
				int size = baos.size();
				con.sendGroupPackage(size);
				con.sendMessage(baos);
				rc = readGeneralPackage("tlqDeregSub", pubFlag, 5);
				if (rc == 0)
					status = LOGOUT;
			}
		} 
		catch (ConnectionException e) 
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);		
		} 
		catch (IOException e) 
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);
		}
		finally
		{
			con.closeConnection();
		}
		
		return rc;
	}
	
	/**
	 * Sends pubFlag, code 6, the session id, the message info and psInfo. After the status reply,
	 * a second package must echo flag, code and id, and its message info is copied back into
	 * msgInfo.
	 */
	public int tlqSub(TlqMsgInfo msgInfo, TlqPSInfo psInfo)
	{
		int rc = 0;
		
		if (con.isClosed())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logError("tlqSub", TlqInterface.TLERR_CONNECTION);	
			return rc;
		}
		
		if (!msgInfo.checkValue())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_PARA_INVALID);
			log.logError("tlqSub", TlqInterface.TLERR_PARA_INVALID);
			return rc;
		}
		
		if (!psInfo.checkValue())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_PARA_INVALID);
			log.logError("tlqSub", TlqInterface.TLERR_PARA_INVALID);
			return rc;
		}
		
		MsgInfoOnNet msgInfoOnNet = msgInfo.changeToNet();
				
		try
		{
			synchronized(con)
			{
				baos.reset();
				output.writeByte(pubFlag);
				output.writeByte(6);
				output.writeInt(tlqId.getNetTlqId().gerID());
				
				ReadAndWrite.writeMessageInfo(output, msgInfoOnNet);
				ReadAndWrite.writePsInfo(output, psInfo);
				
				baos.flush();
				int size = baos.size();
				con.sendGroupPackage(size);
				con.sendMessage(baos);

				rc = readGeneralPackage("tlqSub", pubFlag, 6);	
				if (rc < 0) return rc;
				else
				{
					int msgLength = (int)con.receiveGroupPackage();
					byte[] buf = new byte[msgLength];
					con.receiveMessage(buf);
					
					bais = new ByteArrayInputStream(buf);
					input = new DataInputStream(bais);
					if (input.readByte() != pubFlag)
					{
						throw new ConnectionException("Error data readed from message package");
					}
					if (input.readByte() != 6)
					{
						throw new ConnectionException("Error data readed from message package");
					}					
					int id = input.readInt();
					if (id != tlqId.getNetTlqId().gerID())
					{
						throw new ConnectionException("Error data readed from message package");
					}
					
					ReadAndWrite.readMessageInfo(input, msgInfoOnNet);
					msgInfo.getValueFromNet(msgInfoOnNet);
				}
			}
		}
		catch (ConnectionException e)
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);	
		}
		catch (IOException e)
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);	
		}
		
		return rc;
	}
	
	/**
	 * Sends pubFlag, code 7, the session id, the message info and psInfo, and reads only the
	 * general status reply.
	 */
	public int tlqDelSub(TlqMsgInfo msgInfo, TlqPSInfo psInfo)
	{
		int rc = 0;
		
		if (con.isClosed())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logError("tlqDelSub", TlqInterface.TLERR_CONNECTION);	
			return rc;
		}
		
		if (!msgInfo.checkValue())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_PARA_INVALID);
			log.logError("tlqDelSub", TlqInterface.TLERR_PARA_INVALID);
			return rc;
		}
		
		if (!psInfo.checkValue())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_PARA_INVALID);
			log.logError("tlqDelSub", TlqInterface.TLERR_PARA_INVALID);
			return rc;
		}
		
		MsgInfoOnNet msgInfoOnNet = msgInfo.changeToNet();
		
		try
		{
			synchronized(con)
			{
				baos.reset();
				output.writeByte(pubFlag);
				output.writeByte(7);
				output.writeInt(tlqId.getNetTlqId().gerID());
				ReadAndWrite.writeMessageInfo(output, msgInfoOnNet);
				ReadAndWrite.writePsInfo(output, psInfo);
				
				baos.flush();
				int size = baos.size();
				con.sendGroupPackage(size);
				con.sendMessage(baos);
				
				rc = readGeneralPackage("tlqDelSub", pubFlag, 7);
			}
		}
		catch(ConnectionException e)
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);	
		}
		catch(IOException e)
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);	
		}
		
		return rc;
	}

	/**
	 * The subscription counterpart of tlqGetMsg with pubFlag and code 8. It also writes psInfo and
	 * reads it back after the message info. Both are validated before any content is read, and an
	 * invalid one closes the connection.
	 */
	public int tlqGetSubMsg(TlqMsgInfo msgInfo, TlqPSInfo psInfo, int block)
	{
		int rc = 0;
		int msgLen = 0;
		int packageLength = 0;
		
		if (con.isClosed())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logError("tlqGetSubMsg", TlqInterface.TLERR_CONNECTION);	
			return rc;
		}
		
		if (!msgInfo.checkValue())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_PARA_INVALID);
			log.logError("tlqGetSubMsg", TlqInterface.TLERR_PARA_INVALID);
			return rc;
		}
		
		if (!psInfo.checkValue())
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_PARA_INVALID);
			log.logError("tlqGetSubMsg", TlqInterface.TLERR_PARA_INVALID);
			return rc;
		}
		
		msgInfo.funcFlag = 1;
		MsgInfoOnNet msgInfoOnNet = msgInfo.changeToNet();
		
		try
		{
			synchronized(con)
			{
				baos.reset();
				output.writeByte(pubFlag);
				output.writeByte(8);
				output.writeInt(tlqId.getNetTlqId().gerID());
				output.writeInt(block);
				
				ReadAndWrite.writeMessageInfo(output, msgInfoOnNet);
				ReadAndWrite.writePsInfo(output, psInfo);
				
				baos.flush();
				int size = baos.size();
				con.sendGroupPackage(size);
				con.sendMessage(baos);

				rc = readGeneralPackage("tlqGetSubMsg", pubFlag, 8);
				if (rc < 0) return rc;
				else
				{
					packageLength = (int)con.receiveGroupPackage();
					byte[] buf = con.receivePackage();
					
					bais = new ByteArrayInputStream(buf);
					input = new DataInputStream(bais);
					if (input.readByte() != pubFlag)
					{
						con.closeConnection();
						throw new ConnectionException("Error data readed from message package");
					}
					if (input.readByte() != 8)
					{
						con.closeConnection();
						throw new ConnectionException("Error data readed from message package");
					}					
					int id = input.readInt();
					if (id != tlqId.getNetTlqId().gerID())
					{
						con.closeConnection();
						throw new ConnectionException("Error data readed from message package");
					}
					
					ReadAndWrite.readMessageInfo(input, msgInfoOnNet);
					msgInfo.getValueFromNet(msgInfoOnNet);
					ReadAndWrite.readPsInfo(input, psInfo);
					if (!msgInfo.checkValue())
					{
						con.closeConnection();
						rc = -1;
						tlqId.setErrNo(TlqInterface.TLERR_PARA_INVALID);
						log.logError("tlqGetSubMsg", TlqInterface.TLERR_PARA_INVALID);
						return rc;
					}
					if (!psInfo.checkValue())
					{
						con.closeConnection();
						rc = -1;
						tlqId.setErrNo(TlqInterface.TLERR_PARA_INVALID);
						log.logError("tlqGetSubMsg", TlqInterface.TLERR_PARA_INVALID);
						return rc;
					}					
					else
					{
						if (msgInfo.msgType == 0)
							msgInfo.msgContent = con.receiveMessageWithLength();
						else
						{
							msgLen = packageLength - buf.length;	
							byte[] fileInfo = null;
							
							if (msgLen < LSFILESIGNAL)
							{
								fileInfo = new byte[msgLen];
								con.receiveMessage(fileInfo);
								msgInfo.msgContent = createFile(fileInfo);
							}
							else
							{
								readLargeFile(msgInfo, con, msgLen);
							}
						}
					}
				}	
			}
		}
		catch (ConnectionException e)
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);	
		}
		catch (MessageException e) 
		{
			rc = -1;
			
			if (e instanceof ReadFileException)
			{
				tlqId.setErrNo(TlqInterface.TLERR_FILE_READ);
				log.logException(e, TlqInterface.TLERR_FILE_READ);
			}
			else if (e instanceof WriteFileException)
			{	
				tlqId.setErrNo(TlqInterface.TLERR_FILE_WRITE);
				log.logException(e, TlqInterface.TLERR_FILE_WRITE);		
			}
		}
		catch(IOException e)
		{
			rc = -1;
			tlqId.setErrNo(TlqInterface.TLERR_CONNECTION);
			log.logException(e, TlqInterface.TLERR_CONNECTION);	
		}
		
		return rc;	
	}
	
	/**
	 * Heartbeat loop started by each successful login or registration. beat_time is read once, in
	 * seconds; 30 gives sleeps of 30000 ms. Each heartbeat is sent under the con lock so it never
	 * lands inside a request. Interrupts are ignored, and the loop ends only when sendHeartBeats
	 * throws ConnectionException.
	 */
	public void run() 
	{
        int beat_time = TlqInterface.getConfigInfo().getBeatTime();
        
        while (true) 
        {
            try 
            {
            	synchronized(con)
            	{
            		con.sendHeartBeats();
            	}
                Thread.sleep(beat_time * 1000);
            } 
            catch (ConnectionException e) 
            {       	
            	return;
            } 
            catch (InterruptedException e) 
            {
            	
            }
        }
	}
	
	/**
	 * Packs and unpacks a file locally without any network traffic. processPutMsg reads the file
	 * named by the name text and builds the payload, createFile writes it under the files
	 * directory, and the resulting name is printed. Both steps read the files directory from
	 * tlqId. Any exception is printed rather than thrown, so a caller's series of calls continues.
	 */
	public void fileProcess(String fileName)
	{
		TlqMsgInfo msgInfo = new TlqMsgInfo();
		msgInfo.msgType = 1;
			
		try
		{
			msgInfo.msgContent = fileName.getBytes();
			MsgInfoOnNet msgInfo1 = msgInfo.changeToNet();
			byte[] retBuf = processPutMsg(msgInfo1);
			String sName = new String(createFile(retBuf));
			System.out.println(sName);
		}
		catch (Exception e)		
		{
			System.out.println(e.toString());
		}	
	}
	
	/**
	 * Runs fileProcess over a fixed list of name texts covering plain names, subdirectories,
	 * blanks inside quotes and inputs that parseFilesName or the file checks reject.
	 */
	public static void testFileProcess()
	{
		//发送文件
		
		//定位平台配置文件的位置
		System.getProperties().setProperty("TCLICONFDIR", 
			"D:\\test\\jthinclient\\config");
		
		//读取平台配置文件信息
		try
		{
			TlqInterface.getConfigInfo().getConfigFromFile();
		}
		catch(ConfigException e)
		{
			System.out.println(e.toString());
		}
		
		//建立一个服务节点处理对象
		DealMessage dm = new DealMessage("mycomputer", 25000);
		
		//服务节点相对于服务节点配置参数指定的文件路径的文件（支持绝对路径）
		dm.fileProcess("subdir1\\subdir1-1/subsub.txt subdir1\\subdir1-1/subsub1.txt");
		// A plain source and target name with no blanks take the unquoted split path in
		// parseFilesName.
		dm.fileProcess("testsrc.txt testdst.txt");
		dm.fileProcess("testfile.txt");
		dm.fileProcess("namespacesrc namespacedst");
		dm.fileProcess("测试源文件.txt 测试目的文件.txt");
		
		//带空格
		dm.fileProcess("\"testfile 1.txt\"");
		dm.fileProcess("testsrc1.txt \"testdst 1.txt\"");
		dm.fileProcess("\"testsrc 2.txt\" testdst2.txt");
		dm.fileProcess("\"testsrc 3.txt.txt\" \"testdst 3.txt.txt\"");
		dm.fileProcess("\"test src 4.txt.txt\" \"test dst 4.txt.txt\"");
		
		//错误
		dm.fileProcess("testerro.txt \" \"");		
		// Names whose source lies in a directory other than the target's take the separator path
		// in createSubDir.
		dm.fileProcess("subdir2\\testsrc5.txt subdir1\\testdst5.txt");
		dm.fileProcess("testsrc6.txt subdir1\\testdst6.txt");
		dm.fileProcess(" ");
		dm.fileProcess("");
		
		dm.fileProcess("备份路由以及集群需求.doc 备份路由以及集群需求复件.doc");
		dm.fileProcess("IFlip.java IFlip.txt");
		
		
	}
	
	/**
	 * Runs testFileProcess only; no connection is opened.
	 */
	public static void main(String[] args)
	{
		testFileProcess();		
	}
	
}
