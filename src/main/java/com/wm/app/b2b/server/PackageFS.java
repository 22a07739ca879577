package com.wm.app.b2b.server;

import java.io.File;

import com.wm.lang.ns.NSName;

/**
 * The folders of a package: packages/&lt;Pkg&gt;/ with ns/, config/ and code/classes/.
 */
public class PackageFS {
	private final File dir;

	PackageFS(File dir) {
		this.dir = dir;
	}

	public File getNsDir() {
		return new File(dir, "ns");
	}

	public File getClassesDir() {
		return new File(dir, "code/classes");
	}

	/** The folder of a node: ns/&lt;folder&gt;/&lt;sub&gt;/&lt;node&gt; for "folder.sub:node". */
	public File getNodePath(NSName name) {
		String path = name.getInterfaceName().replace('.', '/');
		if (name.getNodeName() != null) {
			path = path + "/" + name.getNodeName();
		}
		return new File(getNsDir(), path);
	}
}
