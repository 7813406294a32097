package com.cyvelor.utils;

import java.util.HashMap;

/**
 * Creates maps without repeating their type arguments.
 */
public class Maps {

	/**
	 * The key and value types are taken from the assignment's target.
	 */
	public static <K, V> HashMap<K, V> newHashMap() {
		return new HashMap<K, V>();
	}
}
