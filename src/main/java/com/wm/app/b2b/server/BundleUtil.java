package com.wm.app.b2b.server;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message bundles by class name and their texts formatted with MessageFormat.
 */
public class BundleUtil {
	/** The bundle for the default locale, or null when there is none. */
	public static ResourceBundle getBundle(String name) {
		return getBundle(name, null);
	}

	/** The bundle for the locale (null: the default locale), or null when there is none. */
	public static ResourceBundle getBundle(String name, Locale locale) {
		try {
			return ResourceBundle.getBundle(name, locale == null ? Locale.getDefault() : locale);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	/**
	 * The key's text formatted with the arguments. Without a text, the key followed by the
	 * arguments, separated by spaces.
	 */
	public static String getString(ResourceBundle bundle, String key, Object[] args) {
		String text = null;
		if (bundle != null && key != null) {
			try {
				text = bundle.getString(key);
			} catch (MissingResourceException e) {
				text = null;
			}
		}
		if (text != null) {
			return MessageFormat.format(text, args);
		}
		StringBuilder sb = new StringBuilder(String.valueOf(key));
		if (args != null) {
			for (Object a : args) {
				sb.append(' ').append(a);
			}
		}
		return sb.toString();
	}
}
