package com.wm.util;

public class ValidationsUtil {
	/** True for null, empty or only white space. */
	public static boolean isNullOREmpty(String s) {
		return s == null || s.trim().isEmpty();
	}
}
