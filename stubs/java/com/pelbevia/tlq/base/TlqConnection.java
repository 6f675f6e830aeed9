package com.pelbevia.tlq.base;

/**
 * STAND-IN for the maker's TLQ base library: a connection to a node of the in-memory TlqNode.
 */
public class TlqConnection {
	TlqNode node;
	String filesDir;

	/** a connection to the local node */
	public TlqConnection() {
		this.node = TlqNode.get(null);
	}

	public TlqConnection(TlqConnContext ctx) throws TlqException {
		this.node = TlqNode.get(ctx.BrokerId == -1 ? ctx.HostName + ":" + ctx.ListenPort : null);
		this.filesDir = ctx.FilesDir;
	}

	public TlqQCU openQCU(String qcuName) throws TlqException {
		return new TlqQCU(this, node.open());
	}

	public void close() throws TlqException {
	}
}
