package com.wm.util;

import java.nio.charset.StandardCharsets;

public class EncUtil {
	/** The bytes sent on the network for a text: UTF-8. */
	public static byte[] getNetBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
