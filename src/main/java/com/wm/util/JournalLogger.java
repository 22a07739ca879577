package com.wm.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The server log. Each entry is one line "yyyy-MM-dd HH:mm:ss LEVEL message", appended to
 * logs/server.log of the server home (when watt.server.home is set) and echoed to standard
 * output. A message is the text of key "facility.code" in the bundle of its facility (173:
 * CommonMessagingBundle), formatted with the arguments; with no such text the arguments are
 * joined by spaces.
 * Debug entries carry a level 1..5 and are written when the level is at most watt.debug.level
 * (default 2). The String[] overloads take the array as the arguments, as Object... would.
 */
public class JournalLogger {
	private static final int DEFAULT_DEBUG_LEVEL = 2;

	private static File logFile;
	private static Writer writer;

	public static void logCritical(int code, int facility, Object... args) {
		log("CRITICAL", code, facility, args);
	}

	public static void logCritical(int code, int facility, String[] args) {
		log("CRITICAL", code, facility, args);
	}

	public static void logError(int code, int facility, Object... args) {
		log("ERROR", code, facility, args);
	}

	public static void logError(int code, int facility, String[] args) {
		log("ERROR", code, facility, args);
	}

	public static void logWarning(int code, int facility, Object... args) {
		log("WARN", code, facility, args);
	}

	public static void logWarning(int code, int facility, String[] args) {
		log("WARN", code, facility, args);
	}

	public static void logInfo(int code, int facility, Object... args) {
		log("INFO", code, facility, args);
	}

	public static void logInfo(int code, int facility, String[] args) {
		log("INFO", code, facility, args);
	}

	/** A debug entry at level 2. */
	public static void logDebug(int code, int facility, Object... args) {
		logDebugPlus(2, code, facility, args);
	}

	public static void logDebugPlus(int level, int code, int facility, Object... args) {
		if (level <= debugLevel()) {
			log("DEBUG", code, facility, args);
		}
	}

	public static void logDebugPlus(int level, int code, int facility, String[] args) {
		logDebugPlus(level, code, facility, (Object[]) args);
	}

	/** A debug entry at level 1, for callers that check their own debug switch first. */
	public static void logDebugPlus(int code, int facility, String message) {
		logDebugPlus(1, code, facility, message);
	}

	private static int debugLevel() {
		try {
			return Integer.parseInt(Config.getProperty(String.valueOf(DEFAULT_DEBUG_LEVEL), "watt.debug.level").trim());
		} catch (NumberFormatException e) {
			return DEFAULT_DEBUG_LEVEL;
		}
	}

	/** The text of an int-coded message. */
	private static String format(int code, int facility, Object[] args) {
		if (args == null) {
			args = new Object[0];
		}
		String text = null;
		if (facility == 173) {
			try {
				text = ResourceBundle.getBundle("com.wm.app.b2b.server.resources.CommonMessagingBundle")
					.getString(facility + "." + code);
			} catch (MissingResourceException e) {
				text = null;
			}
		}
		if (text != null) {
			return MessageFormat.format(text, args);
		}
		StringBuilder sb = new StringBuilder();
		for (Object a : args) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(a);
		}
		return sb.toString();
	}

	private static void log(String level, int code, int facility, Object[] args) {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + level + " "
			+ format(code, facility, args);
		synchronized (JournalLogger.class) {
			System.out.println(line);
			String home = Config.getProperty(Config.HOME_PROPERTY);
			if (home == null) {
				return;
			}
			File f = new File(home, "logs/server.log");
			try {
				if (!f.equals(logFile) || writer == null) {
					if (writer != null) {
						writer.close();
					}
					writer = null;
					f.getParentFile().mkdirs();
					writer = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8);
					logFile = f;
				}
				writer.write(line);
				writer.write(System.lineSeparator());
				writer.flush();
			} catch (IOException e) {
				writer = null;
				System.err.println("Cannot write " + f + ": " + e);
			}
		}
	}
}
