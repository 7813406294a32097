package com.cyvelor.utils;

import java.util.ArrayList;

/**
 * Creates lists without repeating their type arguments.
 */
public class Lists {

	/**
	 * The element type is taken from the assignment's target.
	 */
	public static <E> ArrayList<E> newArrayList() {
		return new ArrayList<E>();
	}
}
