package com.wm.app.b2b.server.migrate.util;

import java.io.File;

/**
 * The folders of an installation. An installation root holds IntegrationServer/ (the IS root, with its
 * package repository packages/ and instances/&lt;name&gt;/) and profiles/. Each method accepts the
 * installation root, the IS root or an instance folder.
 */
public class DirectoryProvider {
	public static final String IS_FOLDER = "IntegrationServer";
	private static final String PROFILES_FOLDER = "profiles";
	public static final String INSTANCES_FOLDER = "instances";

	/** The first folder up from dir (dir itself included) that holds IntegrationServer or profiles. */
	public static File getInstallRootDir(File dir) {
		File d = dir.getAbsoluteFile();
		while (d != null) {
			if (new File(d, IS_FOLDER).isDirectory() || new File(d, PROFILES_FOLDER).isDirectory()) {
				return d;
			}
			d = d.getParentFile();
		}
		return dir.getAbsoluteFile();
	}

	public static File getISRootDir(File dir) {
		return new File(getInstallRootDir(dir), IS_FOLDER);
	}

	public static File getInstancesDir(File dir) {
		return new File(getISRootDir(dir), INSTANCES_FOLDER);
	}

	/** packages/ of an instance folder or IS root; an installation root gives its IS root's packages. */
	public static File getPackageDir(File dir) {
		return new File(home(dir), "packages");
	}

	/** config/ of an instance folder or IS root; an installation root gives its IS root's config. */
	public static File getConfigDir(File dir) {
		return new File(home(dir), "config");
	}

	private static File home(File dir) {
		return new File(dir, IS_FOLDER).isDirectory() ? new File(dir, IS_FOLDER) : dir;
	}
}
