package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;

/**
 * Base of the migrators the tool runs in order.
 */
public abstract class MigrationBase {

	/** Describes the migrator in messages and events. */
	public static class MigratorBean {
		private final String name;

		public MigratorBean(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	protected MigratorBean migratorBean = new MigratorBean(getClass().getSimpleName());

	/** Migrates its part of the source installation to the destination. */
	public abstract void migrate(IData inputData) throws Exception;
}
