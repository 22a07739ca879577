/*
 * Records the result of one migrated item. MigrationApp collects these records, and the
 * command-line driver fails a run as soon as it finds one whose isSuccessful is false.
 */
package com.wm.app.b2b.server.migrate;

/**
 * The outcome of one migrated item, for the report at the end of a run.
 */
public class MigrationEvent {
	private final String migratorName;
	private final String item;
	private final String message;
	private final boolean successful;

	public MigrationEvent(String migratorName, String item, String message) {
		// The three-argument form always records a success.
		this(migratorName, item, message, true, null, null);
	}

	public MigrationEvent(String migratorName, String item, String message, boolean successful, String detail, Throwable cause) {
		this.migratorName = migratorName;
		this.item = item;
		this.message = message;
		this.successful = successful;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccessful() {
		return successful;
	}

	@Override
	public String toString() {
		// For example: "[FAILED] InstanceMigrator - packages: not copied".
		return (successful ? "[OK] " : "[FAILED] ") + migratorName + " - " + item + ": " + message;
	}
}
