package com.wm.app.b2b.server.ns;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSMQTTTrigger;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.coder.IDataXMLCoder;

/**
 * The nodes of the loaded packages, by full name. A node is read from its node.ndf and made by its
 * node_type.
 */
public class Namespace {
	private static final Namespace instance = new Namespace();

	private final Map<NSName, NSNode> nodes = new ConcurrentHashMap<>();

	private Namespace() {
	}

	public static Namespace current() {
		return instance;
	}

	public NSNode getNode(String name) {
		return name == null ? null : getNode(NSName.create(name));
	}

	public NSNode getNode(NSName name) {
		return name == null ? null : nodes.get(name);
	}

	public boolean nodeExists(NSName name) {
		return getNode(name) != null;
	}

	/**
	 * The service node of the name; for a Java service that has no node, a node of no package.
	 * Null when there is no such service.
	 */
	public static BaseService getService(NSName name) {
		NSNode node = instance.getNode(name);
		if (node instanceof BaseService) {
			return (BaseService) node;
		}
		if (node == null && name != null && Service.exists(name)) {
			return new BaseService(null, name, null);
		}
		return null;
	}

	/**
	 * Reads the node's node.ndf from its package and puts the node into the namespace, replacing one
	 * of the same name. Returns null (and registers nothing) for a node_type that is not known.
	 */
	public NSNode loadNode(Package pkg, NSName name) throws IOException {
		File ndf = new File(pkg.getStore().getNodePath(name), "node.ndf");
		IData data = new IDataXMLCoder().readFromFile(ndf);
		IDataCursor c = data.getCursor();
		String type = IDataUtil.getString(c, "node_type");
		c.destroy();
		NSNode node;
		if ("service".equals(type)) {
			node = new BaseService(pkg, name, data);
		} else if ("RestDescriptor".equals(type)) {
			node = new NSRESTV2Descriptor(pkg, name, data);
		} else if ("RestResource".equals(type)) {
			node = new NSRESTResource(pkg, name, data);
		} else if ("MQTTTrigger".equals(type)) {
			node = new NSMQTTTrigger(pkg, name, data);
		} else if ("webServiceDescriptor".equals(type)) {
			node = new NSWSDescriptor(pkg, name, data);
		} else {
			return null;
		}
		nodes.put(name, node);
		return node;
	}
}
