package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.InstallationMigrator;
import com.wm.app.b2b.server.migrate.InstanceMigrator;
import com.wm.app.b2b.server.migrate.MigrationBase;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Command-line start of the migration tool:
 * <pre>IntegrationServerCmdLineToolMigrationDriver &lt;sourceDir&gt; &lt;destinationDir&gt; [-skipPlatformCompatCheck] [-debug]</pre>
 * The destination is an instance folder (.../IntegrationServer/instances/&lt;name&gt;) of a multi-instance
 * installation, or the installation itself.
 */
public class IntegrationServerCmdLineToolMigrationDriver extends CmdLineToolMigrationDriver {
	static final String BUILD_FILE = "is_instance.xml";

	public IntegrationServerCmdLineToolMigrationDriver(String[] args, PrintStream out) {
		super(new CmdLineProcessor(args), out);
	}

	public static void main(String[] args) {
		System.exit(new IntegrationServerCmdLineToolMigrationDriver(args, System.out).run());
	}

	/** True when the folder is an instance folder, that is, its parent is an instances folder. */
	public static boolean isMultiInstanceLayout(String dir) {
		File parent = new File(dir).getAbsoluteFile().getParentFile();
		return parent != null && DirectoryProvider.INSTANCES_FOLDER.equalsIgnoreCase(parent.getName());
	}

	/** Checks the folders, then runs the installation and instance migrators; returns the exit code. */
	public int run() {
		InstallationData data = getInstallationData();
		if (data.getSrcDir() == null || data.getDestDir() == null) {
			showMessage(ERROR, "Usage: IntegrationServerCmdLineToolMigrationDriver <sourceDir> <destinationDir> [-skipPlatformCompatCheck] [-debug]");
			return 2;
		}
		for (String dir : new String[] {data.getSrcDir(), data.getDestDir()}) {
			File root = DirectoryProvider.getInstallRootDir(new File(dir));
			if (!DirectoryProvider.getISRootDir(root).isDirectory()) {
				showMessage(ERROR, dir + " is not in an installation (no folder up from it holds " + DirectoryProvider.IS_FOLDER + ")");
				return 2;
			}
		}
		if (isMultiInstanceLayout(data.getDestDir())) {
			try {
				installBuildFile(new File(data.getDestDir()).getAbsoluteFile().getParentFile());
			} catch (Exception e) {
				showMessage(ERROR, "Cannot install " + BUILD_FILE + ": " + e.getMessage());
				return 1;
			}
		}
		// The installation migrator resolves a copy of the folders to their install roots; the instance
		// migrator reads the folders as given.
		return run(Arrays.<MigrationBase>asList(new InstallationMigrator(new InstallationData(data)), new InstanceMigrator()));
	}

	/** Puts the project's is_instance.xml into the instances folder when that folder has none. */
	private void installBuildFile(File instancesDir) throws Exception {
		File buildFile = new File(instancesDir, BUILD_FILE);
		if (buildFile.exists()) {
			return;
		}
		Files.createDirectories(instancesDir.toPath());
		try (InputStream in = IntegrationServerCmdLineToolMigrationDriver.class.getResourceAsStream("/com/wm/app/b2b/server/migrate/" + BUILD_FILE)) {
			Files.copy(in, buildFile.toPath());
		}
		showMessage(DEBUG, "Installed " + buildFile);
	}
}
