package com.wm.util;

import java.util.ListResourceBundle;

/**
 * A message bundle whose int-coded messages sit under the key "facility.code", as the
 * subclass builds them from its facility number.
 */
public abstract class B2BListResourceBundle extends ListResourceBundle {
	protected B2BListResourceBundle() {
	}
}
