// Stand-in for the platform migration framework's constants.
package com.zallador.platform.migration.migrators;

import java.io.File;

/**
 * Stand-in for the platform migration framework's constants, written from its callers (AbstractISMigrator).
 */
public class Constants {
	public static final String FILE_SEPARATOR = File.separator;
}
