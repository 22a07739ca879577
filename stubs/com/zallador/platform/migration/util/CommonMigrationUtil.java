// Stand-in for the platform migration framework's utilities, platform codes among them.
package com.zallador.platform.migration.util;

import com.wm.app.b2b.server.migrate.MigrationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the platform migration framework's utilities, written from its callers (AbstractISMigrator).
 * The installer records an installation's platform code in install/platform.cnf (property "platform").
 */
public class CommonMigrationUtil {
	private static final String PLATFORM_FILE = "install" + File.separator + "platform.cnf";

	/** The platform code of the installation root, for example LNXAMD64 or WNTAMD64. */
	public static String getInstallerPlatform(File installDir) throws MigrationException {
		File file = new File(installDir, PLATFORM_FILE);
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (IOException e) {
			throw new MigrationException("Cannot read the platform of installation " + installDir + " from " + file + ": " + e);
		}
		String platform = p.getProperty("platform", "").trim();
		if (platform.isEmpty()) {
			throw new MigrationException("No platform in " + file);
		}
		return platform;
	}
}
