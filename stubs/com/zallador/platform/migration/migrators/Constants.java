// Stand-in (not the real product): written from the project's callers, doing real work on what it is given.
package com.zallador.platform.migration.migrators;

import java.io.File;

/**
 * Stand-in for the platform migration framework's constants, written from its callers (AbstractISMigrator).
 */
public class Constants {
	public static final String FILE_SEPARATOR = File.separator;

	private Constants() {
	}
}
