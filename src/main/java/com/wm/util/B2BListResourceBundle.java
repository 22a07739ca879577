package com.wm.util;

import java.util.ListResourceBundle;

/**
 * A message bundle whose int-coded messages sit under the key "facility.code", as the
 * subclass builds them from its facility number.
 */
public abstract class B2BListResourceBundle extends ListResourceBundle {
	protected B2BListResourceBundle() {
	}

	public abstract int getFacility();

	/** The text of an int-coded message, or null when the bundle has none. */
	public String getText(int code) {
		Object text = handleGetObject(getFacility() + "." + code);
		return text instanceof String ? (String) text : null;
	}
}
