/*
 * Acts as its own feedback provider. It builds the installation data from the command line's
 * positional folders and prints messages and events to the given stream. Its run registers the
 * driver with MigrationApp, passes one input document to each migrator in order, then checks the
 * recorded events to choose the exit code.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationBase;
import com.wm.app.b2b.server.migrate.MigrationEvent;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.UserFeedbackProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.PrintStream;
import java.util.List;

/**
 * Runs migrators from the command line and prints their messages and events. Debug messages are shown
 * with the option -debug.
 */
public class CmdLineToolMigrationDriver implements UserFeedbackProvider {
	private final CmdLineProcessor cmdLineProcessor;
	private final InstallationData installationData;
	private final PrintStream out;

	public CmdLineToolMigrationDriver(CmdLineProcessor cmdLineProcessor, PrintStream out) {
		this.cmdLineProcessor = cmdLineProcessor;
		this.installationData = new InstallationData(cmdLineProcessor.getSourceDir(), cmdLineProcessor.getDestinationDir());
		this.out = out;
	}

	@Override
	public InstallationData getInstallationData() {
		return installationData;
	}

	@Override
	public void showMessage(String level, String text) {
		// Debug output appears only with -debug, and the option is matched ignoring case.
		if (DEBUG.equals(level) && !cmdLineProcessor.hasOption("-debug")) {
			return;
		}
		// One trailing newline is removed because println adds its own, so "done\n" prints a
		// single line.
		if (text.endsWith("\n")) {
			text = text.substring(0, text.length() - 1);
		}
		// INFO text is printed bare, and every other level gets a prefix such as "WARNING: ".
		out.println(INFO.equals(level) ? text : level + ": " + text);
	}

	@Override
	public void showEvent(MigrationEvent event) {
		out.println(event);
	}

	/**
	 * Runs the migrators in order; returns 0 when all succeed, 1 when one throws or records a failed event.
	 */
	protected int run(List<MigrationBase> migrators) {
		// start must come first: it clears the events of any earlier run and routes messages to
		// this driver.
		MigrationApp.start(this);
		IData input = IDataFactory.create();
		IDataCursor c = input.getCursor();
		IDataUtil.put(c, "srcDir", installationData.getSrcDir());
		IDataUtil.put(c, "destDir", installationData.getDestDir());
		c.destroy();
		try {
			// Every migrator receives the same input document, so a field written by one migrator
			// is visible to the ones after it.
			for (MigrationBase migrator : migrators) {
				migrator.migrate(input);
			}
		} catch (Exception e) {
			// The first exception stops the loop, so the remaining migrators never run. A null
			// exception message is formatted as "null".
			showMessage(ERROR, MigrationUtil.formatMessage("migrationFailed", e.getMessage()));
			return 1;
		}
		// Events are checked only after every migrator has finished, and the first failed event
		// sets the exit code to 1.
		for (MigrationEvent event : MigrationApp.getMigrationEvents()) {
			if (!event.isSuccessful()) {
				showMessage(ERROR, MigrationUtil.formatMessage("migrationFailed", event.getMessage()));
				return 1;
			}
		}
		showMessage(INFO, MigrationUtil.formatMessage("migrationSucceeded"));
		return 0;
	}
}
