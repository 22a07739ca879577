package com.wm.app.b2b.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

/**
 * Runs services by name. Java service "a.b:c" is the method
 * public static void c(IData pipeline) throws ServiceException of class a.b, looked up in the
 * class loader of the service node's package, then those of the loaded packages, then the server's.
 */
public class Service {
	public static IData doInvoke(String folder, String node, IData input) throws ServiceException {
		return doInvoke(NSName.create(folder + ":" + node), input);
	}

	/**
	 * Runs the service on the pipeline with the current InvokeState, the service being current for
	 * the call, and returns the pipeline.
	 */
	public static IData doInvoke(NSName name, IData input) throws ServiceException {
		Method m = findMethod(name);
		BaseService svc = Namespace.getService(name);
		if (m == null || svc == null) {
			throw new UnknownServiceException(String.valueOf(name));
		}
		IData pipeline = input == null ? IDataFactory.create() : input;
		InvokeState state = InvokeState.getCurrentState();
		com.wm.lang.ns.NSService caller = state.getService();
		state.setService(svc);
		try {
			m.invoke(null, pipeline);
			return pipeline;
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof ServiceException) {
				throw (ServiceException) t;
			}
			throw new ServiceException(t);
		} catch (IllegalAccessException e) {
			throw new ServiceException(e);
		} finally {
			state.setService(caller);
		}
	}

	/** Whether a Java method of the name can be found. */
	public static boolean exists(NSName name) {
		return findMethod(name) != null;
	}

	private static Method findMethod(NSName name) {
		if (name == null || name.getNodeName() == null) {
			return null;
		}
		List<ClassLoader> loaders = new ArrayList<>();
		NSNode node = Namespace.current().getNode(name);
		if (node != null && node.getPackage() != null && node.getPackage().getClassLoader() != null) {
			loaders.add(node.getPackage().getClassLoader());
		}
		for (Package p : PackageManager.getEnabledPackages()) {
			if (p.getClassLoader() != null && !loaders.contains(p.getClassLoader())) {
				loaders.add(p.getClassLoader());
			}
		}
		loaders.add(Service.class.getClassLoader());
		for (ClassLoader loader : loaders) {
			try {
				Method m = Class.forName(name.getInterfaceName(), true, loader).getMethod(name.getNodeName(), IData.class);
				if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == void.class) {
					return m;
				}
			} catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
				// not in this loader
			}
		}
		return null;
	}
}
