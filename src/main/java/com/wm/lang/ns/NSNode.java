package com.wm.lang.ns;

import com.wm.app.b2b.server.Package;

/**
 * A node of the namespace, loaded from the package that holds it.
 */
public abstract class NSNode {
	private final Package pkg;
	private final NSName name;

	protected NSNode(Package pkg, NSName name) {
		this.pkg = pkg;
		this.name = name;
	}

	public NSName getNSName() {
		return name;
	}

	/** The package holding the node; null for a service that has no node. */
	public Package getPackage() {
		return pkg;
	}

	public String toString() {
		return name.getFullName();
	}
}
