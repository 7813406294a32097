package com.cyvelor.exception;

/**
 * The network could not be reached, or the server did not answer as expected.
 */
public class CyvelorNetworkException extends CyvelorException {
	private static final long serialVersionUID = 1L;

	public CyvelorNetworkException(String message) {
		super(message);
	}

	/**
	 * AbstractHttpApi passes the status and request URI, or the IOException's message, as the
	 * extra.
	 */
	public CyvelorNetworkException(String message, String extra) {
		super(message, extra);
	}
}
