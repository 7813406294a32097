/*
 * Reports that data could not be written out, with a user message and an optional extra detail as
 * its parent carries.
 */
package com.cyvelor.exception;

/**
 * Data could not be written out.
 */
public class CyvelorSerializeException extends CyvelorException {
	private static final long serialVersionUID = 1L;

	public CyvelorSerializeException(String message) {
		super(message);
	}

	public CyvelorSerializeException(String message, String extra) {
		super(message, extra);
	}
}
