package com.wm.app.b2b.server.cm;

import com.wm.app.b2b.server.resources.CommonMessagingBundle;

import java.text.MessageFormat;

/**
 * An error of the common messaging subsystem. The message is the text of a String-coded
 * CommonMessagingBundle row, formatted with the given arguments, or the text of a wrapped cause.
 */
public class CommonMessagingException extends Exception {

	private static final long serialVersionUID = 1L;

	private static final Object[][] TEXTS = new CommonMessagingBundle().getContents();

	public CommonMessagingException() {
		super();
	}

	/**
	 * @param code a String-coded CommonMessagingBundle constant, e.g. NO_ALIAS_FOUND
	 * @param args the arguments of the bundle text
	 */
	public CommonMessagingException(String code, Object... args) {
		super(format(code, args));
	}

	public CommonMessagingException(Throwable cause) {
		super(cause == null ? null : cause.toString(), cause);
	}

	/**
	 * An unknown code gives the code followed by its arguments.
	 */
	private static String format(String code, Object[] args) {
		for (Object[] row : TEXTS) {
			if (row[0].equals(code)) {
				String text = (String) row[1];
				return (args == null || args.length == 0) ? text : MessageFormat.format(text, args);
			}
		}
		StringBuilder sb = new StringBuilder(String.valueOf(code));
		if (args != null) {
			for (Object arg : args) {
				sb.append(' ').append(arg);
			}
		}
		return sb.toString();
	}
}
