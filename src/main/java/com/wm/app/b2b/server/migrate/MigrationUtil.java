/*
 * Turns message keys into text and sends it, by level, to the provider registered with
 * MigrationApp.start. When no provider is set, it prints to standard output and drops debug
 * messages.
 */
package com.wm.app.b2b.server.migrate;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Records the migrators' messages through the feedback provider. A key of the tool's resource bundle
 * (MigrationMessages.properties) is replaced by its text; any other text is shown as it is.
 */
public class MigrationUtil {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.wm.app.b2b.server.migrate.MigrationMessages");

	public static String formatMessage(String key, Object... args) {
		String text;
		try {
			text = BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// An unknown key is returned as it is and its args are ignored, so plain text can be
			// passed in place of a key.
			return key;
		}
		// MessageFormat runs only when args are given; for example, "{0} copied" with the arg "x"
		// gives "x copied".
		return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
	}

	public static void recordMessage(String key, Object... args) {
		show(UserFeedbackProvider.INFO, formatMessage(key, args));
	}

	public static void recordWarning(String key, Object... args) {
		show(UserFeedbackProvider.WARNING, formatMessage(key, args));
	}

	public static void recordError(String key, Object[] args, Throwable error) {
		String text = formatMessage(key, args);
		// The exception's message is added only when the text does not already contain it, for
		// example when it was also passed as an arg.
		if (error != null && error.getMessage() != null && !text.contains(error.getMessage())) {
			text += " (" + error.getMessage() + ")";
		}
		show(UserFeedbackProvider.ERROR, text);
	}

	public static void recordDebugMessage(String text) {
		show(UserFeedbackProvider.DEBUG, text);
	}

	private static void show(String level, String text) {
		UserFeedbackProvider provider = MigrationApp.getUserFeedbackProvider();
		if (provider != null) {
			provider.showMessage(level, text);
		} else if (!UserFeedbackProvider.DEBUG.equals(level)) {
			// This fallback applies only when no provider is set.
			System.out.println(level + ": " + text);
		}
	}
}
