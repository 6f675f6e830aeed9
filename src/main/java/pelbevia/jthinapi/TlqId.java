/*
 * Holds per-handle client state: a connection and queue control unit from the base library, the
 * client broker address and port, a NetTlqId, the last error number, a files directory, a
 * non-environment flag and a logger. The broker, NetTlqId and error-number setters are
 * package-private, so only classes in this package can fill those values, while their getters are
 * public. The remaining accessors are protected, for subclasses.
 */
package pelbevia.jthinapi;

import com.pelbevia.tlq.base.TlqConnContext;
import com.pelbevia.tlq.base.TlqConnection;
import com.pelbevia.tlq.base.TlqException;
import com.pelbevia.tlq.base.TlqQCU;

public class TlqId {

	protected TlqConnection tlqConn7;
	protected TlqQCU tlqOpenQcu7;
	private String cliBrokerAddr = null;
	/**
	 * Stays -1 until setCliBrokerPor is called.
	 */
	private int cliBrokerPort = -1;
	protected TlqConnContext tlqConnContext = null;
	protected TlqException exception;
	/**
	 * Reads as 0 until setErrNo is called.
	 */
	private int tlqErrNo;
	private NetTlqId netTlqId = null;
	private String filesDir = null;
	private boolean isUsedInNonEnv = false;
	private Log logger = null;
	
	void setCliBrokerAddr(String cliBrokerAddr) {
		this.cliBrokerAddr = cliBrokerAddr;
	}
	
	/**
	 * Stores the value returned by getCliBrokerPort, with no range check.
	 */
	void setCliBrokerPor(int cliBrokerPort) {
		this.cliBrokerPort = cliBrokerPort;
	}
	
	public String getCliBrokerAddr() {
		return this.cliBrokerAddr;
	}
	
	public int getCliBrokerPort() {
		return this.cliBrokerPort;
	}
	
	public NetTlqId getNetTlqId() {
		return this.netTlqId;
	}
	
	void setNetTlqId(NetTlqId netTlqId) {
		this.netTlqId = netTlqId;
	}
	
	void setErrNo(int tlqErrNo) {
		this.tlqErrNo = tlqErrNo;
	}
	
	public int getErrNo() {
		return tlqErrNo;
	}

	/**
	 * @return the filesDir
	 */
	protected String getFilesDir() {
		return filesDir;
	}

	/**
	 * @param filesDir the filesDir to set
	 */
	protected void setFilesDir(String filesDir) {
		this.filesDir = filesDir;
	}

	/**
	 * @return the isUsedInNonEnv
	 */
	protected boolean isUsedInNonEnv() {
		return isUsedInNonEnv;
	}

	/**
	 * @param isUsedInNonEnv the isUsedInNonEnv to set
	 */
	protected void setUsedInNonEnv(boolean isUsedInNonEnv) {
		this.isUsedInNonEnv = isUsedInNonEnv;
	}

	/**
	 * @return the logger
	 */
	protected Log getLogger() {
		return logger;
	}

	/**
	 * @param logger the logger to set
	 */
	protected void setLogger(Log logger) {
		this.logger = logger;
	}

	
}
