package com.wm.app.audit;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A failure to publish an audit record. The message is "[code] text", the text of the code from
 * com.wm.app.audit.resources.AuditExcpMsgs filled with the arguments, or the default message
 * given when the code has no text.
 */
public class AuditException extends Exception {

	private static final String BUNDLE = "com.wm.app.audit.resources.AuditExcpMsgs";

	public AuditException(String code, Object[] args) {
		this(code, args, null);
	}

	public AuditException(String code, String defaultMessage) {
		this(code, (Object[]) null, defaultMessage);
	}

	public AuditException(String code, String arg, String defaultMessage) {
		this(code, new Object[] {arg}, defaultMessage);
	}

	public AuditException(String code, Object[] args, String defaultMessage) {
		super("[" + code + "] " + text(code, args, defaultMessage));
	}

	/** Keeps the failure underneath as the cause. */
	public void setWrappedException(Throwable t) {
		if (getCause() == null)
			initCause(t);
	}

	private static String text(String code, Object[] args, String defaultMessage) {
		try {
			return MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(code), args == null ? new Object[0] : args);
		} catch (MissingResourceException e) {
			return defaultMessage == null ? code : defaultMessage;
		}
	}
}
