package com.cyvelor.exception;

/**
 * A reply or a guide file could not be parsed.
 */
public class CyvelorParseException extends CyvelorException {
	private static final long serialVersionUID = 1L;

	public CyvelorParseException(String message) {
		super(message);
	}

	/**
	 * AbstractHttpApi passes the parser exception's message as the extra.
	 */
	public CyvelorParseException(String message, String extra) {
		super(message, extra);
	}
}
