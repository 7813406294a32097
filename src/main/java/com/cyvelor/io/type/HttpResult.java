package com.cyvelor.io.type;

/**
 * The "result" object of a server reply: a code, its message and an error text.
 */
public class HttpResult implements BaseDataType {
	/**
	 * 0 and null until a parser fills the fields.
	 */
	public int mResultCode;
	public String mResultMsg;
	public String mErrorMsg;
}
