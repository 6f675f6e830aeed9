package com.pelbevia.tlq.base;

/**
 * STAND-IN for the maker's TLQ base library: the context of a connection.
 * BrokerId -1 reaches the node of HostName:ListenPort; any other reaches the local node.
 */
public class TlqConnContext {
	public int BrokerId;
	public String HostName;
	public int ListenPort;
	public String LogFileName;
	public String FilesDir;
}
