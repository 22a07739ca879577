package com.wm.app.b2b.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

/**
 * A package of the server home: packages/&lt;name&gt;/. It is disabled when its manifest.cnf holds
 * enabled=false. An enabled package has its own class loader over code/classes.
 */
public class Package {
	/** Whether the package is enabled. */
	public static class State {
		private final boolean enabled;

		State(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isEnabled() {
			return enabled;
		}
	}

	private final String name;
	private final PackageFS store;
	private final State state;
	private ClassLoader classLoader;

	Package(File dir) throws IOException {
		name = dir.getName();
		store = new PackageFS(dir);
		Properties manifest = new Properties();
		File mf = new File(dir, "manifest.cnf");
		if (mf.exists()) {
			try (InputStream in = new FileInputStream(mf)) {
				manifest.load(in);
			}
		}
		state = new State(!"false".equalsIgnoreCase(manifest.getProperty("enabled", "true").trim()));
	}

	public String getName() {
		return name;
	}

	public State getState() {
		return state;
	}

	public PackageFS getStore() {
		return store;
	}

	/** The package's class loader; null while the package is not loaded. */
	public synchronized ClassLoader getClassLoader() {
		return classLoader;
	}

	synchronized void createClassLoader() throws MalformedURLException {
		if (classLoader == null) {
			classLoader = new URLClassLoader("package " + name,
					new URL[] { store.getClassesDir().toURI().toURL() }, Server.class.getClassLoader());
		}
	}
}
