package com.wm.app.b2b.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.wm.app.b2b.server.cm.CommonMessagingSubsystem;
import com.wm.app.b2b.server.cm.consumer.mqtt.MQTTTrigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSMQTTTrigger;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.JournalLogger;

/**
 * The packages of the server home. Every package folder is known by name; only the enabled ones
 * are loaded: their nodes go into the namespace and their code/classes get a class loader.
 */
public class PackageManager {
	private static final Map<String, Package> packages = new ConcurrentHashMap<>();

	public static Package getPackage(String name) {
		return name == null ? null : packages.get(name);
	}

	/** The loaded packages, by name. */
	static List<Package> getEnabledPackages() {
		List<Package> list = new ArrayList<>();
		for (Package p : packages.values()) {
			if (p.getState().isEnabled()) {
				list.add(p);
			}
		}
		list.sort((a, b) -> a.getName().compareTo(b.getName()));
		return list;
	}

	/** Loads every package folder of packagesDir, in name order. */
	static void loadPackages(File packagesDir) {
		File[] dirs = packagesDir.listFiles(File::isDirectory);
		if (dirs == null) {
			return;
		}
		Arrays.sort(dirs);
		for (File dir : dirs) {
			try {
				Package pkg = new Package(dir);
				packages.put(pkg.getName(), pkg);
				if (pkg.getState().isEnabled()) {
					load(pkg);
				} else {
					JournalLogger.logInfo(0, 0, "Package " + pkg.getName() + " is disabled and not loaded");
				}
			} catch (Exception e) {
				Server.logError(e);
			}
		}
	}

	private static void load(Package pkg) throws Exception {
		pkg.createClassLoader();
		List<NSNode> nodes = new ArrayList<>();
		for (NSName name : findNodes(pkg.getStore().getNsDir(), "", new ArrayList<>())) {
			try {
				NSNode node = Namespace.current().loadNode(pkg, name);
				if (node != null) {
					nodes.add(node);
				}
			} catch (Exception e) {
				Server.logError(e);
			}
		}
		JournalLogger.logInfo(0, 0, "Package " + pkg.getName() + " loaded with " + nodes.size() + " nodes");
		try {
			CommonMessagingSubsystem.getInstance().getRuntimeConfiguration().processPackage(pkg);
		} catch (Exception e) {
			Server.logError(e);
		}
		for (NSNode node : nodes) {
			if (node instanceof NSMQTTTrigger) {
				try {
					// processPackage has already started the aliases, so no RUNNING event will come:
					// register() registers the trigger, observes its alias and starts it when connected.
					new MQTTTrigger((NSMQTTTrigger) node).register();
				} catch (Exception e) {
					Server.logError(e);
				}
			}
		}
	}

	/** Every folder under ns/ holding a node.ndf, as "folder.sub:node". */
	private static List<NSName> findNodes(File dir, String iface, List<NSName> found) {
		File[] children = dir.listFiles(File::isDirectory);
		if (children == null) {
			return found;
		}
		Arrays.sort(children);
		for (File child : children) {
			if (iface.length() > 0 && new File(child, "node.ndf").isFile()) {
				found.add(NSName.create(iface + ":" + child.getName()));
			}
			findNodes(child, iface.length() == 0 ? child.getName() : iface + "." + child.getName(), found);
		}
		return found;
	}
}
