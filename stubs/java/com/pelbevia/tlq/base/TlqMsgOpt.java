package com.pelbevia.tlq.base;

/**
 * STAND-IN for the maker's TLQ base library: the options of a put or a get.
 */
public class TlqMsgOpt {
	public String QueName;
	public char RemoveFileFlag;
	public int WaitInterval;
	public int OperateType;
}
