/*
 * Adds no state of its own; subclasses pass their package and name straight through to NSNode.
 */
package com.wm.lang.ns;

import com.wm.app.b2b.server.Package;

/**
 * A service node.
 */
public abstract class NSService extends NSNode {
	protected NSService(Package pkg, NSName name) {
		super(pkg, name);
	}
}
