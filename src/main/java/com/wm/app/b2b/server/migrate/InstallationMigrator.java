package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;
import com.zallador.platform.migration.migrators.AbstractMigrator;

/**
 * Resolves the source and destination install roots and profile folders, and checks that their
 * platforms are compatible.
 */
public class InstallationMigrator extends AbstractISMigrator {
	private final AbstractMigrator migrator;

	/** Works on its own copy of the installation data, which it replaces by the install roots. */
	public InstallationMigrator(InstallationData installationData) {
		migrator = new AbstractMigrator(installationData) {
		};
	}

	@Override
	public void migrate(IData inputData) throws Exception {
		setInstallationDirectory(inputData, migrator);
		MigrationUtil.recordDebugMessage("Source profile " + srcProfileDir + ", destination profile " + destProfileDir);
	}
}
