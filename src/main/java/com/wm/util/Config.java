package com.wm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Server settings. They live in the system properties: load copies config/server.cnf of the
 * server home into them, and the getters read them.
 */
public class Config {
	static final String HOME_PROPERTY = "watt.server.home";

	/**
	 * Sets watt.server.home to the absolute home path and copies every entry of
	 * config/server.cnf (Java properties), when the file exists, into the system properties.
	 */
	public static void load(File homeDir) throws IOException {
		File home = homeDir.getAbsoluteFile();
		System.setProperty(HOME_PROPERTY, home.getPath());
		File cnf = new File(home, "config/server.cnf");
		if (cnf.isFile()) {
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(cnf)) {
				p.load(in);
			}
			for (String name : p.stringPropertyNames()) {
				System.setProperty(name, p.getProperty(name).trim());
			}
		}
	}

	/** The setting, or null when it is unset. */
	public static String getProperty(String key) {
		return System.getProperty(key);
	}

	public static String getProperty(String defaultValue, String key) {
		return System.getProperty(key, defaultValue);
	}

	public static boolean getBooleanProperty(boolean defaultValue, String key) {
		String v = System.getProperty(key);
		return v == null || v.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(v.trim());
	}

	/** The setting as an int above zero; the default when unset, not a number or not positive. */
	public static int getPositiveIntProperty(int defaultValue, String key) {
		String v = System.getProperty(key);
		if (v != null) {
			try {
				int i = Integer.parseInt(v.trim());
				if (i > 0) {
					return i;
				}
			} catch (NumberFormatException e) {
				// default below
			}
		}
		return defaultValue;
	}

	/** The realm named in authentication challenges (watt.server.httpRealm). */
	public static String getHttpSecurityRealm() {
		return getProperty("Zallador", "watt.server.httpRealm");
	}

	/** The character encoding of credentials in Authorization headers. */
	public static String getHttpAuthEncoding() {
		return getProperty("UTF-8", "watt.server.http.authorizationEncoding");
	}
}
