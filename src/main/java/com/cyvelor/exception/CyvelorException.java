package com.cyvelor.exception;

/**
 * The app's own failure: a message for the user, and an optional extra detail such as the
 * underlying cause's text.
 */
public class CyvelorException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String mExtra;

	/**
	 * With no extra detail, getExtra returns null.
	 */
	public CyvelorException(String message) {
		this(message, null);
	}

	public CyvelorException(String message, String extra) {
		super(message);
		mExtra = extra;
	}

	/**
	 * Null when the exception was made without an extra.
	 */
	public String getExtra() {
		return mExtra;
	}
}
