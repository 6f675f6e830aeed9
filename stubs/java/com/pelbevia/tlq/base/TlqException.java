package com.pelbevia.tlq.base;

/**
 * STAND-IN for the maker's TLQ base library: a failed call, with its error number and reason.
 */
public class TlqException extends Exception {
	public int ErrorCode;

	public TlqException(int errorCode, String cause) {
		super("TLQ error " + errorCode + ": " + cause);
		this.ErrorCode = errorCode;
	}

	public String getErrorCause() {
		return getMessage();
	}
}
