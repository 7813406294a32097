package com.cyvelor.utils;

/**
 * String checks.
 */
public class StringUtils {

	/** True when the string has at least one character. */
	public static boolean isNotEmpty(String str) {
		// Null and "" count as empty; a string of only spaces counts as not empty.
		return str != null && str.length() > 0;
	}
}
