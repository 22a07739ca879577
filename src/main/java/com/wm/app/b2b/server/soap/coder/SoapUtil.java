package com.wm.app.b2b.server.soap.coder;

import com.wm.util.Config;

/**
 * SOAP helpers. Debug tracing of the SOAP and WS-RM layers is on when the setting
 * watt.server.soap.debug is true.
 */
public class SoapUtil {

	public static boolean isDebug() {
		return Boolean.parseBoolean(Config.getProperty("false", "watt.server.soap.debug"));
	}
}
