package com.wm.app.b2b.server.migrate;

/**
 * What the migrators report to, and where they find the installations of the run.
 */
public interface UserFeedbackProvider {
	String INFO = "INFO";
	String WARNING = "WARNING";
	String ERROR = "ERROR";
	String DEBUG = "DEBUG";

	/** The source and destination folders as the user gave them. */
	InstallationData getInstallationData();

	/** Shows a message of the level (INFO, WARNING, ERROR, DEBUG). */
	void showMessage(String level, String text);

	/** Shows the outcome of a migrated item. */
	void showEvent(MigrationEvent event);
}
