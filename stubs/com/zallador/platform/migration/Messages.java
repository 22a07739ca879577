// Stand-in for the platform migration framework's message catalogue.
package com.zallador.platform.migration;

import java.text.MessageFormat;

/**
 * Stand-in for the platform migration framework's message catalogue, written from its callers
 * (AbstractISMigrator): it formats the texts of the message codes the project uses.
 */
public class Messages {
	public static String getMessage(String code, Object[] args) {
		String text = "OGIMIGE0107".equals(code)
				? "The platform of the source installation {0} ({1}) is not compatible with the platform of the destination installation {2} ({3})."
				: "";
		return "[" + code + "] " + MessageFormat.format(text, args);
	}
}
