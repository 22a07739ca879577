/*
 * A null-or-empty text check; white space alone counts as not empty.
 */
package com.wm.util;

public class Strings {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
