package com.wm.util.text;

import java.nio.charset.Charset;

public class Strings {
	/**
	 * The longest start of value whose bytes in the encoding number at most maxBytes, never
	 * cutting a character (or surrogate pair). An unknown encoding counts as UTF-8.
	 */
	public static String truncateBytes(String value, String encoding, int maxBytes) {
		if (value == null) {
			return null;
		}
		Charset cs;
		try {
			cs = Charset.forName(encoding);
		} catch (RuntimeException e) {
			cs = Charset.forName("UTF-8");
		}
		if (value.getBytes(cs).length <= maxBytes) {
			return value;
		}
		int bytes = 0;
		int i = 0;
		while (i < value.length()) {
			int end = i + Character.charCount(value.codePointAt(i));
			int n = value.substring(i, end).getBytes(cs).length;
			if (bytes + n > maxBytes) {
				break;
			}
			bytes += n;
			i = end;
		}
		return value.substring(0, i);
	}
}
