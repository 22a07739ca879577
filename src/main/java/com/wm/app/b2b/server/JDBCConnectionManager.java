package com.wm.app.b2b.server;

import com.wm.util.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * JDBC connection pools of the server and the functional aliases (such as ISInternal) that name
 * the pool each function draws on. Both come from config/jdbc.cnf of the server home:
 * <pre>
 * pool.&lt;pool&gt;.url, pool.&lt;pool&gt;.user, pool.&lt;pool&gt;.password, pool.&lt;pool&gt;.maxConnections
 * function.&lt;alias&gt;=&lt;pool&gt;
 * </pre>
 * With no such file there is no pool manager.
 */
public class JDBCConnectionManager {

	private static JDBCConnectionManager mgr;
	private static File loadedFrom;

	private final Map<String, ConnPool> pools = new HashMap<String, ConnPool>();
	private final Map<String, String> functions = new HashMap<String, String>();

	private JDBCConnectionManager(Properties p) {
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith("pool.") && key.endsWith(".url")) {
				String name = key.substring(5, key.length() - 4);
				String pre = "pool." + name + ".";
				pools.put(name, new ConnPool(name, p.getProperty(key).trim(), p.getProperty(pre + "user", "").trim(),
						p.getProperty(pre + "password", ""), Integer.parseInt(p.getProperty(pre + "maxConnections", "10").trim())));
			} else if (key.startsWith("function.")) {
				functions.put(key.substring(9), p.getProperty(key).trim());
			}
		}
	}

	/** The pool manager of the current server home, or null when the home has no config/jdbc.cnf. */
	public static synchronized JDBCConnectionManager getConnPoolMgr() throws Exception {
		File f = new File(Config.getProperty(".", "watt.server.home"), "config/jdbc.cnf");
		if (!f.equals(loadedFrom)) {
			mgr = null;
			loadedFrom = f;
			if (f.isFile()) {
				Properties p = new Properties();
				try (InputStream in = new FileInputStream(f)) {
					p.load(in);
				}
				mgr = new JDBCConnectionManager(p);
			}
		}
		return mgr;
	}

	/** The pool that the functional alias (e.g. ISInternal) names. */
	public static ConnPool getConnPool(String function) throws Exception {
		JDBCConnectionManager m = getConnPoolMgr();
		if (m == null)
			throw new SQLException("No JDBC pools configured: config/jdbc.cnf is missing");
		String poolName = m.functions.get(function);
		if (poolName == null)
			throw new SQLException("No JDBC pool is assigned to the function " + function);
		ConnPool pool = m.pools.get(poolName);
		if (pool == null)
			throw new SQLException("The function " + function + " names the unknown JDBC pool " + poolName);
		return pool;
	}

	/** A pool that opens connections up to its maximum and closes each one given back. */
	public static class ConnPool {
		private final String name, url, user, password;
		private final int max;
		private int open;

		ConnPool(String name, String url, String user, String password, int max) {
			this.name = name;
			this.url = url;
			this.user = user;
			this.password = password;
			this.max = max;
		}

		public synchronized Connection getConnection() throws SQLException {
			if (open >= max)
				throw new SQLException("JDBC pool " + name + " has all " + max + " connections in use");
			Connection con = DriverManager.getConnection(url, user, password);
			open++;
			return con;
		}

		public synchronized void releaseConnection(Connection con) throws SQLException {
			if (con == null || con.isClosed())
				return;
			open--;
			con.close();
		}
	}
}
