package com.zallador.is.metadata.util;

import com.wm.util.JournalLogger;
import com.zallador.is.metadata.resources.APMessageBundle;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Writes API portal / API gateway messages, formatted from {@link APMessageBundle}, to the server log.
 */
public class APLog {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(APMessageBundle.class.getName());

	/** Logs the message of the code with its arguments as an error; returns its text. */
	public static String error(String code, Object... args) {
		String text = format(code, args);
		JournalLogger.logError(0, 0, text);
		return text;
	}

	/** The text of the code with its arguments; an unknown code gives the code and arguments. */
	public static String format(String code, Object... args) {
		Object[] texts = new Object[args == null ? 0 : args.length];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = String.valueOf(args[i]);
		}
		try {
			return MessageFormat.format(BUNDLE.getString(code), texts);
		} catch (MissingResourceException e) {
			StringBuilder sb = new StringBuilder(String.valueOf(code));
			for (Object t : texts) {
				sb.append(' ').append(t);
			}
			return sb.toString();
		}
	}
}
