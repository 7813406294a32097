package com.cyvelor.exception;

/**
 * The server answered with a result code that reports a failure.
 */
public class CyvelorErrorResult extends CyvelorException {
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message; getExtra returns null.
	 */
	public CyvelorErrorResult(String message) {
		super(message);
	}

	/**
	 * The extra detail is kept apart from the message meant for the user.
	 */
	public CyvelorErrorResult(String message, String extra) {
		super(message, extra);
	}
}
