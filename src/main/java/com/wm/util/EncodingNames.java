package com.wm.util;

import java.nio.charset.Charset;

public class EncodingNames {
	/** The IANA (canonical) name of a Java encoding name; the name itself when unknown. */
	public static String getIANAName(String name) {
		try {
			return Charset.forName(name).name();
		} catch (RuntimeException e) {
			return name;
		}
	}
}
