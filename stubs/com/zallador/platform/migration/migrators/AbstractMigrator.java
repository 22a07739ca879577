// Stand-in for the platform migration framework's base migrator.
package com.zallador.platform.migration.migrators;

import com.wm.app.b2b.server.migrate.InstallationData;

/**
 * Stand-in for the platform migration framework's base migrator, written from its callers
 * (AbstractISMigrator): it holds the installation data the migrator works on.
 */
public abstract class AbstractMigrator {
	private final InstallationData installationData;

	protected AbstractMigrator(InstallationData installationData) {
		this.installationData = installationData;
	}

	public InstallationData getInstallationData() {
		return installationData;
	}
}
